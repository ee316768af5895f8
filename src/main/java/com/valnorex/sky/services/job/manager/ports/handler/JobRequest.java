/*
 * Holds a handler id and the return address for that job's results; the class has no setters, so
 * both values are fixed by the public constructor.
 */
package com.valnorex.sky.services.job.manager.ports.handler;

public class JobRequest {
	private JobHandlerId handlerId;

	/**
	 * The return-address of job's results
	 */
	private String destination;

	/**
	 * Private, so callers must build a request through the two-argument constructor.
	 */
	private JobRequest() {
	}

	public JobRequest(JobHandlerId handlerId, String destination) {
		this();

		this.handlerId = handlerId;
		this.destination = destination;
	}

	public JobHandlerId getHandlerId() {
		return handlerId;
	}

	public String getDestination() {
		return destination;
	}

	@Override
	public String toString() {
		return "JobRequest[" +
				"handlerId=" + handlerId +
				", destination='" + destination + '\'' +
				']';
	}
}
