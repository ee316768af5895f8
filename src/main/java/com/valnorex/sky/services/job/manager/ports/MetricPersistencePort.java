/*
 * Interface for reading the current JobLoad from storage; the read may fail with an I/O error or a
 * temporary outage.
 */
package com.valnorex.sky.services.job.manager.ports;

import com.valnorex.sky.services.job.manager.domain.JobLoad;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;

import java.io.IOException;

public interface MetricPersistencePort {

    JobLoad findJobLoad() throws IOException, PortTemporarilyUnavailableException;
}
