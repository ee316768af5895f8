/*
 * Interface for reporting waiting and running job counts, both passed as doubles.
 */
package com.valnorex.sky.services.job.manager.ports;

public interface JobQueueMetricsPort {
    void reportCurrentQueueMetrics(double waitingJobs, double runningJobs);
}
