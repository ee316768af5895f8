/*
 * Data carrier for one status report. It is read from the status queue's JSON by
 * SqsJobStatusListener, and tests build it with the full constructor to play a handler. It has
 * getters but no setters. Any property absent from the JSON leaves its field null.
 */
package com.valnorex.sky.services.job.manager.ports.handler;

import java.util.UUID;

/**
 * What a job handler reports about one job on the status queue.
 */
public class JobStatusReport {
	private UUID jobId;
	private ReportType reportType;
	private String message;
	private JobMetrics metrics;
	private JobHandlerId handlerId;
	private String resultUrl;

	/**
	 * The handler's own queue, where a STOP for this job is sent.
	 */
	private String source;

	/**
	 * No-argument constructor for reflective creation by the JSON reader; it leaves every field
	 * null.
	 */
	private JobStatusReport() {
	}

	public JobStatusReport(UUID jobId, ReportType reportType, String message, JobMetrics metrics,
			JobHandlerId handlerId, String resultUrl, String source) {
		// this() runs only the empty constructor; every field is assigned below.
		this();

		this.jobId = jobId;
		this.reportType = reportType;
		this.message = message;
		this.metrics = metrics;
		this.handlerId = handlerId;
		this.resultUrl = resultUrl;
		this.source = source;
	}

	public UUID getJobId() {
		return jobId;
	}

	public ReportType getReportType() {
		return reportType;
	}

	public String getMessage() {
		return message;
	}

	public JobMetrics getMetrics() {
		return metrics;
	}

	public JobHandlerId getHandlerId() {
		return handlerId;
	}

	public String getResultUrl() {
		return resultUrl;
	}

	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		// message and metrics are left out of this text.
		return "JobStatusReport[jobId=" + jobId + ", reportType=" + reportType + ", handlerId=" + handlerId
				+ ", resultUrl=" + resultUrl + ", source=" + source + "]";
	}
}
