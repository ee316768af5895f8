package com.valnorex.sky.services.job.manager.ports;

import com.valnorex.sky.services.job.manager.domain.Execution;
import com.valnorex.sky.services.job.manager.domain.Job;

/**
 * Data holder for a job with its latest execution.
 *
 */
public class JobWithExecution {

    private final Job job;
    private final Execution execution;

    /**
     * Neither argument is null-checked, and both fields are final once set.
     */
    public JobWithExecution(Job job, Execution execution) {
        this.job = job;
        this.execution = execution;
    }

    /**
     * Get the job value.
     *
     * @return the job instance.
     */
    public Job getJob() {
        return job;
    }

    /**
     * Get the execution instance value.
     *
     * @return the execution instance.
     */
    public Execution getExecution() {
        return execution;
    }
}
