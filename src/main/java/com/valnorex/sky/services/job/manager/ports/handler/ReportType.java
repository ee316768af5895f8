package com.valnorex.sky.services.job.manager.ports.handler;

/**
 * A symbolic synonym for the load of the status-report
 */
public enum ReportType {
	/**
	 * Only three states; a job stopped through JobTask.STOP has no value of its own.
	 */
	RUNNING, FAILED, COMPLETED
}
