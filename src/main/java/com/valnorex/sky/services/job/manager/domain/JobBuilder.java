/*
 * Collects the fields of a job through chained setters and turns them into a Job in build(), which
 * passes the current field values to the Job constructor and can be called more than once. Every
 * field starts as null, zero or false except priority, which starts as MEDIUM. The static
 * newJobFromSubmission fills a builder from a JobSubmission with the values a new job starts with.
 * A second overload of setRequiredTempOutputFolders accepts the folder list as one
 * newline-separated string and splits it before storing it.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.springframework.util.Assert;

public class JobBuilder {
	
	/**
	 * Used by the String overload of setRequiredTempOutputFolders, which passes it to String.split
	 * as a regular expression, where a newline matches itself.
	 */
	public static final String TEMP_FOLDER_SEPARATOR = "\n";
	
	private UUID id;
	private String name;
	private String tag;
	private JobStatus status;
	private String managerMessage;
	/**
	 * Stays MEDIUM unless setPriority is called, and setPriority(null) replaces it with null.
	 */
	private JobPriority priority = JobPriority.MEDIUM;
	private long createTime;
	private String createdByUserId;
	private String modifiedByUserId;
	private JobDefinitionLink definitionLink;
	private int retryCount;
	private JobArchiveStatus archiveStatus;
	private Job.FailureStrategy failureStrategy;
	private UUID batchId;
	private String batchJobId;
	/**
	 * Stores the list reference that was passed in, and stays null if neither overload of the
	 * setter is called.
	 */
	private List<String> requiredTempOutputFolders;

	public JobBuilder setId(UUID id) {
		this.id = id;
		return this;
	}

	public JobBuilder setRequiredTempOutputFolders(List<String> requiredTempOutputFolders) {
		this.requiredTempOutputFolders = requiredTempOutputFolders;
		return this;
	}

	public JobBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public JobBuilder setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public JobBuilder setStatus(JobStatus status) {
		this.status = status;
		return this;
	}

	public JobBuilder setManagerMessage(String message) {
		this.managerMessage = message;
		return this;
	}

	public JobBuilder setPriority(JobPriority priority) {
		this.priority = priority;
		return this;
	}

	public JobBuilder setCreateTime(long createTime) {
		this.createTime = createTime;
		return this;
	}

	public JobBuilder setCreatedByUserId(String createdByUserId) {
		this.createdByUserId = createdByUserId;
		return this;
	}

	public JobBuilder setModifiedByUserId(String modifiedByUserId) {
		this.modifiedByUserId = modifiedByUserId;
		return this;
	}

	public JobBuilder setDefinitionLink(JobDefinitionLink definitionLink) {
		this.definitionLink = definitionLink;
		return this;
	}

	public JobBuilder setRetryCount(int retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public JobBuilder setArchiveStatus(@Nonnull JobArchiveStatus archiveStatus) {
		this.archiveStatus = archiveStatus;
		return this;
	}

	public JobBuilder setFailureStrategy(Job.FailureStrategy failureStrategy) {
		this.failureStrategy = failureStrategy;
		return this;
	}

	public Job build() {
		// Arguments are positional, so their order must match the Job constructor's parameters,
		// and several neighbouring ones share a type, so a swap would still compile.
		return new Job(id, name, tag, status, createTime, createdByUserId,
				modifiedByUserId, priority, definitionLink, retryCount,
				managerMessage, archiveStatus, failureStrategy, batchId, batchJobId, requiredTempOutputFolders);
	}

	public JobBuilder setBatchId(UUID batchId) {
		this.batchId = batchId;
		return this;
	}

	public JobBuilder setBatchJobId(String batchJobId) {
		this.batchJobId = batchJobId;
		return this;
	}
	
	//#####################################################################
	//# STATIC HELPER METHODS
	//#####################################################################

	/**
	 * Creates a new Job object from the current JobSubmission.
	 * 
	 * @param jobDefLink
	 *            The jobDefLinke to identify the {@link Job} for this
	 *            submission
	 * @return the new {@link Job}
	 */
	public static Job newJobFromSubmission(final JobSubmission submission, final JobDefinitionLink jobDefLink) {
		// Spring's Assert.notNull throws IllegalArgumentException when the link is null, before
		// any field of the submission is read.
		Assert.notNull(jobDefLink, "A job definition is required in order to create a new waiting job");
		final int retryCountZeroForNewJob = 0;
		// A submission with no dependencies starts as WAITING, and one with, for example, two
		// dependency UUIDs starts as ON_HOLD; getDependencies must not return null, and
		// JobSubmission's constructor sets it to an empty set.
		final JobStatus.StatusCode beginStatus = submission.getDependencies().isEmpty() ? JobStatus.StatusCode.WAITING : JobStatus.StatusCode.ON_HOLD;

		// The modifying user starts as an empty string, the retry count as zero and the archive
		// status as NOT_ARCHIVED; the manager message and the required temp folders are not taken
		// from the submission and stay null.
		return new JobBuilder()
				.setId(submission.getId())
				.setName(submission.getName())
				.setTag(submission.getTag())
				.setStatus(new JobStatus(beginStatus))
				.setPriority(submission.getPriority())
				.setCreateTime(submission.getCreateTime())
				.setCreatedByUserId(submission.getUserId())
				.setModifiedByUserId("")
				.setDefinitionLink(jobDefLink)
				.setRetryCount(retryCountZeroForNewJob)
				.setArchiveStatus(JobArchiveStatus.NOT_ARCHIVED)
				.setBatchId(submission.getBatchId())
				.setBatchJobId(submission.getBatchJobId())
				.setFailureStrategy(submission.getFailureStrategy())
				.build();
	}

	/**
	 * Sets the required temp folders from a string with folders separation by the 
	 * newline character ("\n").
	 * 
	 * @param requiredTempOutputFolders 
	 * 		String with folders separation by the newline character ("\n")
	 * @return
	 * 		This builder
	 */
	public JobBuilder setRequiredTempOutputFolders(String requiredTempOutputFolders) {
		// A null string leaves any list already set unchanged. For "a\nb" the list is ["a", "b"],
		// and split drops trailing empty strings, so "a\n" gives ["a"]; the list from
		// Arrays.asList has a fixed size.
		if (requiredTempOutputFolders != null)
			setRequiredTempOutputFolders(Arrays.asList(requiredTempOutputFolders.split(TEMP_FOLDER_SEPARATOR)));
		return this;
	}

}
