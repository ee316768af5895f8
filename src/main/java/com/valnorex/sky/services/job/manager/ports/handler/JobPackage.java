package com.valnorex.sky.services.job.manager.ports.handler;

import com.valnorex.sky.services.job.manager.domain.JobDefinitionLink;

import java.util.UUID;

/**
 * Bundles what a worker needs for one job: the task, which definition, where output goes and which
 * user asked.
 */
public class JobPackage {
	private UUID jobId;
	private JobTask task;
	private JobDefinitionLink definitionLink;

	/**
	 * A client-supplied identifier/key for this job's input. It is just a tag, eg "My Job on Sample Data (try 3)"
	 */
	private String jobTag;

	/**
	 * Destination of job output.
	 */
	private JobOutput jobOutput;

	/**
	 * UserId as origin of job request
	 */
	private String userId;

	/**
	 * Private no-arg constructor to prevent use.
	 */
	private JobPackage() {
		
	}

	/**
	 * No argument is checked. Any field may be null, and the getters return it unchanged.
	 */
	public JobPackage(UUID jobId, JobTask task, JobDefinitionLink definitionLink, String jobTag, JobOutput jobOutput, String userId) {
		this();
		
		this.jobId = jobId;
		this.task = task;
		this.definitionLink = definitionLink;
		this.jobTag = jobTag;
		this.jobOutput = jobOutput;
		this.userId = userId;
	}

	public JobOutput getJobOutput() {
		return jobOutput;
	}

	public UUID getJobId() {
		return jobId;
	}

	public JobTask getTask() {
		return task;
	}

	public JobDefinitionLink getDefinitionLink() {
		return definitionLink;
	}

	public String getJobTag() {
		return jobTag;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		return "JobPackage [jobId=" + jobId + ", task=" + task + ", definitionLink=" + definitionLink + ", jobTag=" + jobTag + ", jobOutput=" + jobOutput + ", userId=" + userId + "]";
	}
}
