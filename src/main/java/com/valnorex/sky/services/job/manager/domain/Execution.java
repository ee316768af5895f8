/*
 * Immutable record of one job execution: refresh, start and end times, a message, a result URL,
 * the handler id and metrics. All are set once through the constructor and exposed by getters. No
 * argument is checked, so any of them may be null.
 */
package com.valnorex.sky.services.job.manager.domain;

import com.valnorex.sky.services.job.manager.ports.handler.JobHandlerId;
import com.valnorex.sky.services.job.manager.ports.handler.JobMetrics;

import java.time.Instant;

public class Execution {
	
	private final Instant refreshTime;
	private final Instant startTime;
	private final Instant endTime;
	private final String message;
	private final String resultUrl;
	private final JobHandlerId handlerId;
	private final JobMetrics metrics;
	
	public Execution(Instant refreshTime, Instant startTime, Instant endTime, String message, String resultUrl,
			JobHandlerId handlerId, JobMetrics metrics) {
		// Calls Object's constructor explicitly, which adds nothing further.
		super();
		this.refreshTime = refreshTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.message = message;
		this.resultUrl = resultUrl;
		this.handlerId = handlerId;
		this.metrics = metrics;
	}


	public Instant getRefreshTime() {
		return refreshTime;
	}

	public Instant getStartTime() {
		return startTime;
	}

	public Instant getEndTime() {
		return endTime;
	}

	public String getMessage() {
		return message;
	}


	public String getResultUrl() {
		return resultUrl;
	}

	public JobHandlerId getHandlerId() {
		return handlerId;
	}
	
	public JobMetrics getMetrics() {
		return metrics;
	}

}
