package com.valnorex.sky.services.job.manager.ports;

import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;

/**
 * Receives jobs one at a time, so that callers don't need to hold
 * a whole list of jobs in memory at once.
 */
public interface JobVisitor {
    /**
     * Declares PortTemporarilyUnavailableException so a visitor can itself call ports that may be
     * temporarily unavailable.
     */
    void accept(Job job) throws PortTemporarilyUnavailableException;
}
