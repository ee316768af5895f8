package com.valnorex.sky.services.job.manager.ports.handler;

/**
 * An interface for a Job Request which can be 'reserved' (a claim for a reduced timeouts - to be 'taken' in seconds), or taken (handled), or abandoned
 * (resources recycled). A failed reservation will again become up for taking later.
 *
 */
public interface ReservedJobRequest extends AutoCloseable {
	/**
	 * Return the reserved job request.
	 */
	public JobRequest getJobRequest();

	/**
	 * 'Take' the job as successfully completed during the reservation.
	 * This will cause the post to be permanently removed.
	 * If it failed, then it, this will dematerialize the post reservation which will then (then later) re-surface as
	 * available.
	 */
	public void take();

	/**
	 * Abandon the job as not successfully completed.
	 * Rollback. Assume that the post reservation will eventually become available.
	 *
	 * This method is usually called when handling of the job previously not been successfully started, typically because
	 * there was a failed updated of the job's start-time and status in the Job DB.
	 */
	public void abandon();

	/**
	 * By default, abandons the job.
	 * If taken before this close, then the subsequent abandoning will have no effect (take() to actually remove the job).
	 */
	@Override
	public void close();
}
