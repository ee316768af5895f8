/*
 * Captures a new batch request as an immutable value. Each instance draws its own random id,
 * starts in WAITING status and falls back to the CONTINUE failure strategy when none is given. The
 * job and job definition maps are wrapped as read-only views, so they cannot be changed through
 * the getters.
 */
package com.valnorex.sky.services.job.manager.domain;

import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidJobDetailException;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class BatchSubmission {

	/**
	 * These limits are public for other code to use; this class does not apply them itself.
	 */
	public static final int MAX_LENGTH_NAME = 256;
	public static final int MAX_LENGTH_TAG = 256;
	public static final int MAX_LENGTH_DESCRIPTION = 1024;

	/**
	 * A fresh random UUID is drawn per instance, so two submissions built from the same input
	 * still have different ids.
	 */
	private final UUID id = UUID.randomUUID();
	private final String name;
	private final String description;
	private final Batch.Status status;
	private final String tag;
	private final Batch.FailureStrategy failureStrategy;
	private final Map<String, JobSubmission> jobs;
	private final Map<String, String> jobDefinitions;

	public BatchSubmission(
			String name,
			String description,
			String tag,
			Batch.FailureStrategy failureStrategy,
			Map<String, JobSubmission> jobs,
			Map<String, String> jobDefinitions) throws InvalidJobDetailException {

		this.name = name;
		this.description = description;
		this.tag = tag;
		// A null strategy becomes CONTINUE; any given strategy is kept.
		this.failureStrategy = Optional.ofNullable(failureStrategy).orElse(Batch.FailureStrategy.CONTINUE);
		this.status = Batch.Status.WAITING;
		// unmodifiableMap throws NullPointerException on a null map. It returns a view, so later
		// changes the caller makes to its own map still show through.
		this.jobs = Collections.unmodifiableMap(jobs);
		this.jobDefinitions = Collections.unmodifiableMap(jobDefinitions);
	}
	
	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Batch.Status getStatus() {
		return status;
	}
	
	public String getTag() {
		return tag;
	}
	
	public Batch.FailureStrategy getFailureStrategy() {
		return failureStrategy;
	}
	
	public Map<String, JobSubmission> getJobs() {
		return jobs;
	}
	
	public Map<String, String> getJobDefinitions() {
		return jobDefinitions;
	}
	
	@Override
	public String toString() {
		// The job and definition maps are not included in the text.
		return "BatchSubmission [id=" + id + ", name=" + name + ", description=" + description + ", status=" + status + ", tag=" + tag
				+ ", failureStrategy=" + failureStrategy + "]";
	}



	
}
