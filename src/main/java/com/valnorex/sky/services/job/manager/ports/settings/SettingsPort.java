package com.valnorex.sky.services.job.manager.ports.settings;

import com.valnorex.sky.services.job.manager.GceConfigurationException;

/** Abstracts various reference-data that should be fetched from some external persistence, and
 * that are global to all jobs run by this instance of Job Manager.
 * <p>
 * Design of an adapter for this port should read the values in batch, and re-read them every X seconds,
 * or allow an external cron-process to make a specific refresh-call, or to propagate the values from some event.
 * <p>
 * Also, if the implementer wants threadsafe updates, set the implementation of this interface as an interface -or-inner-instance,
 * of a super-delegate, which fetches the values keeps in an AtomicReference,
 * with those values then being delegated-to from the supplied public methods
 *
 */
public interface SettingsPort {

	/**
	 * Both getters can throw GceConfigurationException, so every caller has to decide how to
	 * proceed when a setting cannot be read.
	 */
	public boolean isSigningRequired() throws GceConfigurationException;
	
	public boolean isInMaintenanceMode() throws GceConfigurationException;


}
