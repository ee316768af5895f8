package com.valnorex.sky.services.job.manager.domain;

import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidJobDetailException;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.springframework.util.Assert;

/**
 * Describes the main properties needed to submit a job for processing.
 */
public class JobSubmission {

	
	//=====================================================================
	// FIELDS
	//=====================================================================
    
    private final UUID jobId;
    private final String jobName;
    private final String jobTag;
	private final String userId;
	private long createTime;
    private final JobPriority priority;
    private Set<UUID> dependencies;

    public static final int MAX_LENGTH_JOB_NAME = 256;
    public static final int MAX_LENGTH_TAG = 256;

	private final String batchJobId;
	
	/**
	 * Stays null unless setBatchId is called after construction.
	 */
	private UUID batchId;
	
	private final Job.FailureStrategy failureStrategy;

	/**
	 * Stays null until set. JobBuilder.newJobFromSubmission does not copy it into the Job.
	 */
	private Set<String> requiredOutputFoldersForDependentJobs;


	//=====================================================================
	// CONSTRUCTION
	//=====================================================================

    /**
     * @param jobName Name of this job
     * @param jobTag Tag identifying this job
     * @param userId The ID of the user requesting this job or such information
     * @param priority Relative job priority
     * @throws InvalidJobDetailException 
     * @see #JobSubmission(String, String, String, JobPriority, String, Job.FailureStrategy)
     */
    public JobSubmission(final String jobName,
    					 final String jobTag,
    					 final String userId,
    					 final JobPriority priority) throws InvalidJobDetailException {
    	// Delegates with a null batchJobId and a null failure strategy.
    	this(jobName, jobTag, userId, priority, null, null);
    }
	
    /**
     * Initializes and generates an ID and creation timestamp for this job.
     * @param jobName Name of this job
     * @param jobTag Tag identifying this job
     * @param userId The ID of the user requesting this job or such information
     * @param priority Relative job priority
     * @param batchJobId internal (one batch) id for this job
     * @param failureStrategy failure strategy for this job
     * @throws InvalidJobDetailException 
     */
    public JobSubmission(final String jobName,
					     final String jobTag,
   					 	 final String userId,
   					 	 final JobPriority priority,
						 final String batchJobId,
						 final Job.FailureStrategy failureStrategy) throws InvalidJobDetailException {
        // All checks run before any field is assigned. A missing name or user id, or a null tag,
        // throws IllegalArgumentException from Spring's Assert. An over-long name or tag throws
        // the checked InvalidJobDetailException.
        validateJobName(jobName);
        validateJobTag(jobTag);
        Assert.hasLength(userId, "User ID not specified");

    	this.jobName = jobName;
    	this.jobTag = jobTag;
		this.priority = priority;
		this.userId = userId;
        // Every submission gets a new random id and the current time in milliseconds.
        // setCreateTime can later override the time.
        this.jobId = UUID.randomUUID();
        this.createTime = System.currentTimeMillis();
        // Starts empty rather than null, so getDependencies().isEmpty() is always safe to call.
        dependencies = Collections.emptySet();
        this.batchJobId = batchJobId;
        this.failureStrategy = failureStrategy;
    }


	private static void validateJobName(final String jobName) throws InvalidJobDetailException {
		Assert.hasLength(jobName, "Job name not specified");
		
		// Length counts UTF-16 chars, so 256 passes and 257 throws. The tag check below uses the
		// same limit but allows an empty tag.
		if (jobName.length() > MAX_LENGTH_JOB_NAME) {
			throw new InvalidJobDetailException("The job name may not exceed " + MAX_LENGTH_JOB_NAME + " characters, but was " + jobName.length() + " characters long");
		}
	}


	private static void validateJobTag(final String jobTag) throws InvalidJobDetailException {
		Assert.notNull(jobTag, "Job tag not specified");
		
		if (jobTag.length() > MAX_LENGTH_TAG) {
			throw new InvalidJobDetailException("The job tag may not exceed " + MAX_LENGTH_TAG + " characters, but was " + jobTag.length() + " characters long");
		}
	}

	
	//=====================================================================
	// METHODS
	//=====================================================================

	public String getName() {
		return jobName;
	}

	public String getTag() {
		return jobTag;
	}
	
	public UUID getId() {
		return jobId;
	}


	public String getBatchJobId() {
		return batchJobId;
	}


	public long getCreateTime() {
		return createTime;
	}

	public String getUserId() {
		return userId;
	}
    
    public JobPriority getPriority() {
    	return priority;
    }

	public Set<UUID> getDependencies() {
		return dependencies;
	}

	public void setDependencies(Set<UUID> dependencies) {
		// Stores an unmodifiable view: callers cannot change it through this object, but later
		// changes to the caller's set still show through. A null set throws NullPointerException.
		this.dependencies = Collections.unmodifiableSet(dependencies);
	}

	public void setCreateTime(final long createTime) {
		this.createTime = createTime;
	}

	@Override
	public String toString() {
		return "JobSubmission [jobId=" + jobId + ", jobName=" + jobName + ", jobTag=" + jobTag + ", userId=" + userId
				+ ", createTime=" + createTime + ", priority=" + priority
				+ ", requiredOutputFoldersForDependentJobs="
				+ requiredOutputFoldersForDependentJobs
				+ "]";
	}
	
	public UUID getBatchId() {
		return batchId;
	}

	public void setBatchId(UUID batchId) {
		this.batchId = batchId;
	}

	public Job.FailureStrategy getFailureStrategy() {
		return failureStrategy;
	}

	public void setRequiredOutputFoldersForDependentJobs(Set<String> requiredOutputFoldersForDependentJobs) {
		this.requiredOutputFoldersForDependentJobs = requiredOutputFoldersForDependentJobs;
	}

	public Set<String> getRequiredOutputFoldersForDependentJobs() {
		return requiredOutputFoldersForDependentJobs;
	}

}
