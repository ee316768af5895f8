package com.valnorex.sky.services.job.manager.ports.handler;

/**
 * Specifies the task to be performed by the worker handling the
 * specified job.
 *
 */
public enum JobTask {
    /** On receipt, instructs the worker to start or restart processing
     * for the job.
     */
    START,
    /** On receipt, instructs the worker to stop processing
     * for the job.
     */
    STOP
}
