package com.valnorex.sky.services.job.manager.ports.handler;

/**
 * Job status-report receiver, looking for and calling receipt of JobStatusReports.
 *
 */
public interface JobStatusReceiver {
    /**
     * Receive job status.
     * This is a callback-facade, wherein a job results is make available to given implementation 
     * @param jobStatusReport
     * 		The job status information being reported 
     */
    public void receiveJobStatus(JobStatusReport jobStatusReport);
}
