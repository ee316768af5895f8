/*
 * Immutable job record whose single constructor checks the required fields up front; the fields
 * are then only exposed through getters. Id, name, tag, status, priority, definition link and
 * archive status are mandatory, create time must be positive and retry count non-negative. User
 * ids, manager message, failure strategy, batch links and the folder list may be null. Equality
 * and hashing cover all sixteen fields, so two Job objects match only when every value matches.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.util.Assert;

public class Job {
	
	/**
	 * Job-level failure strategy with two values; it is a separate type from
	 * Batch.FailureStrategy.
	 */
	public static enum FailureStrategy {
		
		FAIL_FAST,
		
		AT_LEAST_ONE_SUCCESS

	}
	
	
	private final UUID id;
	private final String name;
	private final String tag;
	private final long createTime;
	private final String createdByUserId;
	private final String modifiedByUserId;
	private final JobStatus status;
	private final String managerMessage;
	private final JobPriority priority;
	private final JobDefinitionLink definitionLink;
	private final int retryCount;
	private final JobArchiveStatus archiveStatus;
	private final FailureStrategy failureStrategy;
	/**
	 * batchId and batchJobId are both optional, and neither is checked against the other.
	 */
	private final UUID batchId;
	private final String batchJobId;
	/**
	 * The list is stored as given. A later change to the caller's list shows here and alters
	 * equals and hashCode.
	 */
	private final List<String> requiredTempOutputFolders;

	 public Job(
			UUID id,
			String name,
			String tag, 
			JobStatus status,
			long createTime,
			String createdByUserId, 
			String modifiedByUserId, 
			JobPriority priority,
			JobDefinitionLink definitionLink, 
			int retryCount, 
			String managerMessage, 
			JobArchiveStatus archiveStatus,
			FailureStrategy failureStrategy, 
			UUID batchId, 
			String batchJobId, 
			List<String> requiredTempOutputFolders) {
		
		// Spring's Assert throws IllegalArgumentException with the given message on the first
		// failed check, so a Job is never created with these fields missing.
		Assert.notNull(id, "jobId cannot be null");
		Assert.notNull(name, "jobName cannot be null");
		Assert.notNull(status, "status cannot be null");
		Assert.notNull(priority, "priority cannot be null");
		Assert.notNull(tag, "tag cannot be null");
		// Zero retries is allowed, while -1 fails.
		Assert.isTrue(retryCount>=0, "retryCount cannot be negative ");
		Assert.notNull(definitionLink, "definitionLink cannot be null");
		// A createTime of 0 is rejected as well as any negative value.
		Assert.isTrue(createTime>0, "createTime must be positive");
		Assert.notNull(archiveStatus, "Archive status cannot be null");
		
		this.priority = priority; 
		this.id = id;
		this.name = name;
		this.tag = tag;
		this.status = status;
		this.definitionLink = definitionLink;
		this.createTime = createTime;
		this.createdByUserId = createdByUserId;
		this.modifiedByUserId = modifiedByUserId;
		this.managerMessage = managerMessage;
		this.retryCount = retryCount;
		this.archiveStatus = archiveStatus;
		this.failureStrategy = failureStrategy;
		this.batchId = batchId;
		this.batchJobId = batchJobId;
		this.requiredTempOutputFolders = requiredTempOutputFolders;
	}
	
	public JobStatus getStatus() {
		return status;
	}

	public JobPriority getPriority() {
		return priority;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getTag() {
		return tag;
	}
	
	public JobDefinitionLink getDefinitionLink() {
		return definitionLink;
	}

	public long getCreateTime() {
		return createTime;
	}
	
	public int getRetryCount() {
		return retryCount;
	}

	public String getCreatedByUserId() {
		return createdByUserId;
	}

	public String getModifiedByUserId() {
		return modifiedByUserId;
	}

	public String getManagerMessage() {
		return managerMessage;
	}

	public JobArchiveStatus getArchiveStatus() {
		return archiveStatus;
	}

	public FailureStrategy getFailureStrategy() {
		return failureStrategy;
	}

	public UUID getBatchId() {
		return batchId;
	}

	@Override
	public String toString() {
		// priority cannot be null here because of the constructor check. failureStrategy,
		// batchJobId and the folder list are not printed.
		return "Job{" +
				"id=" + id +
				", name='" + name + '\'' +
				", tag='" + tag + '\'' +
				", createTime=" + createTime +
				", createdByUserId='" + createdByUserId + '\'' +
				", modifiedByUserId='" + modifiedByUserId + '\'' +
				", status=" + status +
				", definitionLink=" + definitionLink +
				", retryCount=" + retryCount +
				", priority=" + priority.toString() +
				", archiveStatus=" + archiveStatus +
				", managerMessage=" + managerMessage +
				", batchId=" + batchId +
				'}';
	}

	public String getBatchJobId() {
		return batchJobId;
	}

	public List<String> getRequiredTempOutputFolders() {
		return requiredTempOutputFolders;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass comparison means a subclass instance never equals a Job.
		if (o == null || getClass() != o.getClass()) return false;
		Job job = (Job) o;
		return createTime == job.createTime &&
				retryCount == job.retryCount &&
				Objects.equals(id, job.id) &&
				Objects.equals(name, job.name) &&
				Objects.equals(tag, job.tag) &&
				Objects.equals(createdByUserId, job.createdByUserId) &&
				Objects.equals(modifiedByUserId, job.modifiedByUserId) &&
				Objects.equals(status, job.status) &&
				Objects.equals(managerMessage, job.managerMessage) &&
				priority == job.priority &&
				Objects.equals(definitionLink, job.definitionLink) &&
				archiveStatus == job.archiveStatus &&
				failureStrategy == job.failureStrategy &&
				Objects.equals(batchId, job.batchId) &&
				Objects.equals(batchJobId, job.batchJobId) &&
				Objects.equals(requiredTempOutputFolders, job.requiredTempOutputFolders);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal jobs always have equal hash codes.
		return Objects.hash(id, name, tag, createTime, createdByUserId, modifiedByUserId, status, managerMessage, priority, definitionLink, retryCount, archiveStatus, failureStrategy, batchId, batchJobId, requiredTempOutputFolders);
	}
}
