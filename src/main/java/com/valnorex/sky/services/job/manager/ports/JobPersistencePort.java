/*
 * Declares the persistence operations the job manager needs for jobs, their executions, batches,
 * job dependencies, archiving and job output files. Most methods declare
 * PortTemporarilyUnavailableException, which keeps a temporary outage distinct from other
 * failures. Updates arrive as the ExecutionUpdate and JobUpdateOperation.JobUpdate value objects
 * rather than as loose arguments. Bulk reads either return lists or push jobs one at a time into a
 * JobVisitor.
 */
package com.valnorex.sky.services.job.manager.ports;

import com.valnorex.sky.services.job.manager.JobHasNoExecution;
import com.valnorex.sky.services.job.manager.UnknownJobException;
import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.BatchQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.domain.JobDefinitionLink;
import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.JobStatus;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortConditionException;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;
import com.valnorex.sky.utilities.url.CloudDataPointer;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Defines access by bizlogic to the database used for persistence
 * of job state.
 */
public interface JobPersistencePort {
    /**
     * Stores the submission with its job definition JSON and returns the link to that definition.
     */
    JobDefinitionLink insertJob(JobSubmission jobSubmission,
        String jobDefinitionJSON) throws IOException, PortTemporarilyUnavailableException;

    /**
     * Looks up by a single priority and returns a bare Job, not a JobWithExecution.
     */
    Job findOldestWaitingJob(JobPriority priority) throws PortTemporarilyUnavailableException;

    /**
     * Receives the whole ExecutionUpdate, including its expected status code and handler id;
     * unknown jobs and jobs without an execution are reported through their own two exceptions.
     */
    void updateJobExecution(ExecutionUpdate execution) throws
        PortConditionException, PortTemporarilyUnavailableException, UnknownJobException, JobHasNoExecution;

    Job findJob(UUID jobId) throws PortTemporarilyUnavailableException;

    /**
     * Returns list of job - execution pairs.
     * @param jobIds Job IDs to retrieve, must be not empty.
     * @return Pair of job and execution for each ID provided.
     * @throws PortTemporarilyUnavailableException
     */
    List<JobWithExecution> findJobs(Set<UUID> jobIds) throws PortTemporarilyUnavailableException;

    void deleteJobDefinition(UUID jobId) throws IOException, PortTemporarilyUnavailableException;

    /**
     * Unlike the UUID overload, this one acts on the link that insertJob returns and declares only
     * IOException.
     */
    void deleteJobDefinition(JobDefinitionLink jobdef) throws IOException;

    /**
     * @throws UnknownJobException if there are no jobs with the UUID in the update
     */
    void updateJob(JobUpdateOperation.JobUpdate update)
            throws PortConditionException, PortTemporarilyUnavailableException, UnknownJobException;

    /**
     * Streams the matching jobs into the visitor instead of returning a list; the visitor's accept
     * may itself throw PortTemporarilyUnavailableException.
     */
    void visitRunningJobsWithRefreshAge(Duration threshold, JobVisitor visitor) throws PortTemporarilyUnavailableException, UnknownJobException;

    int deleteStaleJobs(Instant olderThan, JobStatus.StatusCode status, boolean onlyUnusedDefinitions) throws IOException, PortTemporarilyUnavailableException;

    List<Job> findStaleJobsInCreatedState(Instant limit) throws PortTemporarilyUnavailableException;

    void deleteJobs(List<UUID> jobIds) throws IOException, PortTemporarilyUnavailableException;

    void createExecution(UUID executionId) throws UnknownJobException, PortTemporarilyUnavailableException;

    void deleteExecution(UUID executionId) throws PortTemporarilyUnavailableException;

    JobWithExecution findJobWithExecution(UUID jobId) throws PortTemporarilyUnavailableException;

    Optional<Instant> getTimeStampForArchivableJobAtCountThreshold(int countThreshold) throws PortTemporarilyUnavailableException;

    int moveArchivableJobsToArchive(Instant olderThan);

    /**
     * Reports its work through DeleteArchivedJobsInfo, which gives four separate counts rather
     * than one total.
     */
    DeleteArchivedJobsInfo deleteOldArchivedJobsFromOffset(int offset) throws PortTemporarilyUnavailableException;

    List<JobWithExecution> searchJobAndExecution(JobQueryExpressions expressions) throws PortTemporarilyUnavailableException;

    List<Batch> searchBatches(BatchQueryExpressions expressions) throws PortTemporarilyUnavailableException;

    void insertBatch(Batch batch) throws PortTemporarilyUnavailableException;

    /**
     * Takes both the status code to set on jobs depending on the given job and a second, required
     * status code, and declares no checked exceptions.
     */
    void updateJobDependingOnJob(UUID jobDependencyId, JobStatus.StatusCode newDependentJobStatusCode, JobStatus.StatusCode requiredDependentStatusCode);

    Batch findBatch(UUID batchId) throws PortTemporarilyUnavailableException;

    Batch.Status updatedBatchStatus(UUID batchId) throws PortTemporarilyUnavailableException;

    void deleteJobOutputFilesStartingWith(CloudDataPointer jobOutputFilesPointer);

    /**
     * These methods work on related data: one returns the ids of dependent jobs, and the two
     * output-file methods take a CloudDataPointer, one listing and one deleting files.
     */
    Set<UUID> findJobsDependingOnJob(UUID jobId);

    List<String> listJobOutputFilesStartingWith(CloudDataPointer jobOutputFiles);

    /**
     * The two counters split jobs into not archived and archived, the same split that
     * DeleteArchivedJobsInfo reports.
     */
    int countNotArchivedJobs() throws PortTemporarilyUnavailableException;

    int countArchivedJobs() throws PortTemporarilyUnavailableException;
}
