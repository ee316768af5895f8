package com.valnorex.sky.services.job.manager.ports.handler;

/**
 * Identifies bits-and-pieces of a messaging system to get a job-request and later relinquish it (successfully or not).
 * <p>
 * Jobs which are received by an implementation of this port will typically be labeled 'claimed' and actually removed from the queue/topic.
 *
 */
public interface JobRequestReceiverPort {
	/**
	 * Read its next job request from a messaging system, as a container for others to work with and post their results to.
	 *
	 * @return  The job request that was received.
	 */
	public ReservedJobRequest reserveJobRequest();
}
