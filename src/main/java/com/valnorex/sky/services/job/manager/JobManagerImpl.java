/*
 * Runs the job lifecycle against a persistence port. It creates single jobs and batches, hands
 * waiting jobs to handlers whose job requests it reserves, and applies handler reports of running,
 * completed or failed jobs. It also cancels jobs and batches, changes priorities, and sweeps
 * running jobs whose refresh has gone stale, either requeueing them or failing them. Every status
 * change is a JobUpdate that names the status codes the job may currently have; a job in another
 * state makes persistence throw PortConditionException, and each caller turns that into a skip, a
 * null result, a STOP message or a rollback. When a batch job ends or is cancelled, its dependents
 * are moved from ON_HOLD to WAITING or cancelled, the batch status is recomputed, and the batch's
 * temporary output is cleaned once that status is DONE. The only mutable field is maxRetryCount,
 * which is set once from configuration.
 */
package com.valnorex.sky.services.job.manager;

import com.amazonaws.util.StringUtils;
import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.BatchQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.BatchSubmission;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.domain.JobBuilder;
import com.valnorex.sky.services.job.manager.domain.JobDefinitionLink;
import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.JobStatus;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;
import com.valnorex.sky.services.job.manager.ports.ExecutionUpdate;
import com.valnorex.sky.services.job.manager.ports.JobPersistencePort;
import com.valnorex.sky.services.job.manager.ports.JobStatusChangeNotificationPort;
import com.valnorex.sky.services.job.manager.ports.JobUpdateOperation;
import com.valnorex.sky.services.job.manager.ports.JobUpdateOperation.JobUpdate;
import com.valnorex.sky.services.job.manager.ports.JobWithExecution;
import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidJobDetailException;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortConditionException;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;
import com.valnorex.sky.services.job.manager.ports.handler.JobHandlerId;
import com.valnorex.sky.services.job.manager.ports.handler.JobMetrics;
import com.valnorex.sky.services.job.manager.ports.handler.JobOutput;
import com.valnorex.sky.services.job.manager.ports.handler.JobPackage;
import com.valnorex.sky.services.job.manager.ports.handler.JobRequest;
import com.valnorex.sky.services.job.manager.ports.handler.JobRequestReceiverPort;
import com.valnorex.sky.services.job.manager.ports.handler.JobStatusReceiver;
import com.valnorex.sky.services.job.manager.ports.handler.JobStatusReport;
import com.valnorex.sky.services.job.manager.ports.handler.JobTask;
import com.valnorex.sky.services.job.manager.ports.handler.MessagePort;
import com.valnorex.sky.services.job.manager.ports.handler.ReservedJobRequest;
import com.valnorex.sky.services.job.manager.ports.settings.SettingsPort;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Component
public class JobManagerImpl implements JobManager, JobStatusReceiver, ScheduledJobManagerOperations {
    /**
     * Limit in characters (String.length), not bytes, applied by trimJobMessage to every handler
     * report message: 300 * 1024 = 307200.
     */
    static final int MAX_JOB_MESSAGE_LENGTH = 300 * 1024;

    /**
     * Running jobs whose refresh age passes this are handed to attemptRetryJob by retryStuckJobs.
     * The retry message quotes it as toMinutes(), which is 2.
     */
    public static final Duration JOB_TIMEOUT = Duration.ofMinutes(2);
    /**
     * Used when the configured retry count is missing or negative.
     */
    public static final int DEFAULT_MAX_JOB_RETRY_COUNT = 3;

    /**
     * Indexed by a job's retry count before it is raised: one word for each retry allowed by the
     * default maximum. Higher counts are written as numbers.
     */
    static final String[] ORDINALS = new String[]{"first", "second", "third"};
    private static final Logger LOGGER = LoggerFactory.getLogger(JobManagerImpl.class);
    /**
     * Store for jobs, executions, batches and job definitions. Each update here carries expected
     * status codes or an expected handler id, and persistence raises PortConditionException when
     * they do not match.
     */
    private final JobPersistencePort persistence;

    /**
     * Sends START packages to the destination named in a job request, and STOP packages to the
     * source of a rejected RUNNING report.
     */
    private final MessagePort messagePort;
    /**
     * Notified with the job id after a cancellation and after a completed or failed report has
     * been fully applied.
     */
    private final JobStatusChangeNotificationPort notificationPort;
    /**
     * Source of handler job requests; a request is reserved, then either taken after a job is sent
     * or abandoned when no job is waiting.
     */
    private final JobRequestReceiverPort jobRequestReceiver;
    /**
     * Consulted only for maintenance mode, which makes distributeFirstJobInQueue hand out nothing.
     */
    private final SettingsPort settingsProvider;
    //overridden from properties, see setMaxRetryCount
    private int maxRetryCount = JobManagerImpl.DEFAULT_MAX_JOB_RETRY_COUNT;

    /**
     * Supplies each job's temporary output folder for the START package and removes a batch's
     * temporary output once the batch reaches DONE.
     */
    private final BatchTempOutputManager batchTempOutputManager;

    /**
     * Only stores the six collaborators; the retry limit arrives separately through
     * setMaxRetryCount after construction.
     */
    @Autowired
    public JobManagerImpl(JobPersistencePort persistence,
                          JobStatusChangeNotificationPort notificationPort,
                          MessagePort messagePort,
                          JobRequestReceiverPort jobRequestReceiver,
                          BatchTempOutputManager batchTempOutputManager,
                          SettingsPort settingsProvider) {

        this.persistence = persistence;
        this.notificationPort = notificationPort;
        this.messagePort = messagePort;
        this.jobRequestReceiver = jobRequestReceiver;
        this.batchTempOutputManager = batchTempOutputManager;
        this.settingsProvider = settingsProvider;
    }

    /**
     * The placeholder default of -1 means a missing property lands on the fallback branch. A
     * property of 0 is kept as 0, so attemptRetryJob fails a job at its first timeout instead of
     * requeueing it.
     */
    @Value("${sky.jobmanagermaxretrycount:-1}")
    public void setMaxRetryCount(int retryCount) {
        //unset or negative value falls back to the default
        this.maxRetryCount = retryCount >= 0 ? retryCount : JobManagerImpl.DEFAULT_MAX_JOB_RETRY_COUNT;
    }
    /**
     * Picks the next waiting job and claims it for the requesting handler. It returns null when
     * nothing is waiting. The claim moves the job from WAITING to RUNNING, creates a fresh
     * execution stamped with the current time and the handler id, and then recomputes the batch
     * status. If another manager moved the job first, the WAITING guard makes updateJob throw
     * PortConditionException, which distributeFirstJobInQueue catches.
     */
    private Job acquireJob(JobHandlerId jobHandlerId)
            throws PortConditionException, NullPointerException, PortTemporarilyUnavailableException, UnknownJobException {

        Job job = getNextJobInPriorityQueue();

        if (job != null) {
            JobStatus newJobStatus = new JobStatus(JobStatus.StatusCode.RUNNING);
            EnumSet<JobStatus.StatusCode> allowedStatuses = EnumSet.of(JobStatus.StatusCode.WAITING);
            // Expecting only WAITING is what keeps two managers that found the same job from both
            // starting it: once one has set RUNNING, the other's update no longer matches.
            JobUpdate jobUpdate =
                    JobUpdateOperation.JobUpdate.builder(job.getId())
                            .setStatus(newJobStatus)
                            .setExpectedStatusCodes(allowedStatuses)
                            .build();

            persistence.updateJob(jobUpdate);

            try {
                // The execution is created only after the status change succeeds. The handler id
                // recorded here is the one later RUNNING, COMPLETED and FAILED reports must match
                // through expectHandlerId.
                persistence.createExecution(job.getId());
                ExecutionUpdate execUpdate = new ExecutionUpdate(job.getId())
                        .withRefreshTime(Instant.now())
                        .withHandlerId(jobHandlerId);
                persistence.updateJobExecution(execUpdate);
                // Recomputed because a job of the batch has just started running.
                persistence.updatedBatchStatus(job.getBatchId());
            } catch (UnknownJobException ex) { // In theory, this should never happen.
                throw new RuntimeException("For some reason, acquiring a job ended with the job not existing anymore.", ex);
            } catch (JobHasNoExecution ex) { // In theory, this should never happen.
                throw new RuntimeException("For some reason, acquiring a job ended up with our code trying to update the execution for a job that did not have an execution", ex);
            }
        }
        return job;
    }

    /**
     * Find a job which, as of now, can be started
     * @return A job to start or null if no jobs are available
     * @throws PortTemporarilyUnavailableException
     */
    private Job getNextJobInPriorityQueue()
            throws PortTemporarilyUnavailableException {
        // ASAP jobs are always checked first. Only when none is waiting does the method turn to
        // the other priorities, in the order the picker hands them out.
        Job result = persistence.findOldestWaitingJob(JobPriority.ASAP);
        if (result == null) {
            RandomPriorityGenerator picker = new RandomPriorityGenerator();
            // generateAndRemove never returns a priority twice within one picker. Null means every
            // priority has been tried, and the loop then ends with a null result.
            JobPriority priority = picker.generateAndRemove();
            while (priority != null) {
                result = persistence.findOldestWaitingJob(priority);
                if (result != null) {
                    break;
                }
                priority = picker.generateAndRemove();
            }
        }
        return result;
    }

    /**
     * Handles a RUNNING report by rewriting RUNNING under an expected-status guard. It then stamps
     * the execution with the new refresh time, message and optional metrics. The execution update
     * also requires the report's handler id and status, so a report from a handler that no longer
     * owns the job fails with PortConditionException. The same happens for a job that was
     * cancelled or requeued after a timeout, and receiveJobStatus then answers with a STOP.
     */
    private void refreshJob(UUID jobId, String message, JobMetrics jobMetrics, JobStatus.StatusCode expectedStatus, JobHandlerId expectedHandlerId)
            throws PortConditionException, PortTemporarilyUnavailableException, UnknownJobException, JobHasNoExecution {
        JobStatus newJobStatus = new JobStatus(JobStatus.StatusCode.RUNNING);
        EnumSet<JobStatus.StatusCode> allowedStatuses = EnumSet.of(expectedStatus);
        JobUpdate jobUpdate =
                JobUpdateOperation.JobUpdate.builder(jobId)
                        .setStatus(newJobStatus)
                        .setExpectedStatusCodes(allowedStatuses)
                        .build();
        persistence.updateJob(jobUpdate);
        ExecutionUpdate execUpdate = new ExecutionUpdate(jobId)
                .withRefreshTime(Instant.now())
                .withMessage(message)
                .expectHandlerId(expectedHandlerId)
                .expectStatusCode(expectedStatus);

        // Metrics are attached only when the report carries them; a report without metrics adds no
        // metrics value to the update.
        if (jobMetrics != null) {
            execUpdate.withMetrics(jobMetrics);
        }

        persistence.updateJobExecution(execUpdate);
    }

    private void completeJob(UUID jobId, String message, String resultUrl, JobHandlerId expectedHandlerId)
            throws PortConditionException, IOException, PortTemporarilyUnavailableException, UnknownJobException, JobHasNoExecution {
        // Objects.toString turns a null message or result URL into an empty string, so endJob
        // always receives non-null strings. Only a RUNNING job can be completed.
        endJob(jobId, new JobStatus(JobStatus.StatusCode.COMPLETED), Objects.toString(message, ""), Objects.toString(resultUrl, ""), JobStatus.StatusCode.RUNNING, expectedHandlerId);
        LOGGER.debug("Received confirmation of job completed for jobId: " + jobId);
    }

    private void failJob(UUID jobId, String message, String resultUrl, JobHandlerId expectedHandlerId)
            throws PortConditionException, IOException, PortTemporarilyUnavailableException, UnknownJobException, JobHasNoExecution {
        // Same path as completeJob with FAILED as the target; whether the rest of the batch keeps
        // running is decided later in endJob by checkSetDependingBatchJobsToWaiting.
        endJob(jobId, new JobStatus(JobStatus.StatusCode.FAILED), Objects.toString(message, ""), Objects.toString(resultUrl, ""), JobStatus.StatusCode.RUNNING, expectedHandlerId);
        LOGGER.debug("Received confirmation of job failed for jobId: " + jobId);
    }

    /**
     * Writes the final status first, guarded by the expected status. Next it closes the execution,
     * guarded by the reporting handler's id, and deletes the job definition. Last it updates the
     * batch. A handler mismatch therefore throws after the job row has changed; receiveJobStatus
     * marks the transaction rollback-only for that case. For batch jobs it either releases
     * dependents or cancels the rest of the batch, then recomputes the batch status.
     */
    private void endJob(UUID jobId, JobStatus status, String executionMessage, String resultUrl, JobStatus.StatusCode expectedStatusCode, JobHandlerId expectedHandlerId)
            throws PortConditionException, IOException, PortTemporarilyUnavailableException, UnknownJobException, JobHasNoExecution {
        // One instant serves as both end time and refresh time, so the two match exactly.
        Instant now = Instant.now();

        JobUpdate jobUpdate =
                JobUpdateOperation.JobUpdate.builder(jobId)
                        .setStatus(status)
                        .setExpectedStatusCodes(EnumSet.of(expectedStatusCode))
                        .build();

        persistence.updateJob(jobUpdate);

        // No expected status here: the job row was changed just above, so only the handler id is
        // checked.
        ExecutionUpdate execUpdate = new ExecutionUpdate(jobId)
                .withMessage(executionMessage)
                .withResultUrl(resultUrl)
                .withEndTime(now)
                .withRefreshTime(now)
                .expectHandlerId(expectedHandlerId);

        persistence.updateJobExecution(execUpdate);

        // The job has already ended at this point, so a failure while deleting its definition is
        // only logged and the batch handling below still runs.
        try {
            persistence.deleteJobDefinition(jobId);
        } catch (RuntimeException | IOException e) {
            LOGGER.warn("Unable to delete jobDefition for job {}", jobId, e);
        }

        // Re-read after the update only to learn the batch id; jobs outside a batch stop here.
        Job job = persistence.findJob(jobId);

        if (job.getBatchId() != null) {
            Batch batch = persistence.findBatch(job.getBatchId());

            // True for COMPLETED, and for FAILED under the CONTINUE strategy. Dependents of this
            // job that are ON_HOLD are then moved to WAITING, so the scheduler can pick them up.
            if (checkSetDependingBatchJobsToWaiting(status, batch)) {
                persistence.updateJobDependingOnJob(jobId, JobStatus.StatusCode.WAITING, JobStatus.StatusCode.ON_HOLD);
            } else {
                // Reached for FAILED under any other strategy. Every job of the batch not yet in a
                // final state is cancelled with no user id. The batch-level follow-up of cancelJob
                // is skipped, because the batch status is recomputed once below. A null return,
                // meaning the cancel found the job in another state, is ignored.
                List<JobWithExecution> allJobsInBatch = persistence.findJobs(new HashSet<>(batch.getJobs().values()));

                for (JobWithExecution jobInBatch : allJobsInBatch) {
                    if (!jobInBatch.getJob().getStatus().getStatusCode().isFinalState()) {
                        cancelJobNoBatchHandling(jobInBatch.getJob().getId(), null);
                    }
                }
            }

            // Runs in both branches, after the dependents were released or cancelled, so the
            // recomputed status sees those changes.
            updateBatchStatusCleanupIfCompleted(batch);
        }
    }

    /**
     * Shared by endJob, cancelBatch and cancelJob. updatedBatchStatus returns the newly derived
     * status, and temporary output is removed only when that status is DONE.
     */
    private void updateBatchStatusCleanupIfCompleted(Batch batch)
            throws PortTemporarilyUnavailableException {
        Batch.Status batchStatus = persistence.updatedBatchStatus(batch.getId());
        if (batchStatus == Batch.Status.DONE) {
            batchTempOutputManager.cleanupTempBatchOutput(batch);
        }
    }

    /**
     * Only endJob calls this, and only with COMPLETED or FAILED, so the default branch can only
     * fire if another status is passed in.
     */
    private boolean checkSetDependingBatchJobsToWaiting(JobStatus jobStatus, Batch batch) {
        switch (jobStatus.getStatusCode()) {
            case COMPLETED:
                return true;
            case FAILED:
                return batch.getFailureStrategy() == Batch.FailureStrategy.CONTINUE;
            default:
                throw new RuntimeException("Internal error, expected either job status COMPLETED or FAILED, got " + jobStatus);
        }
    }

   /**
    * Called once per stale running job found by retryStuckJobs, using that job's snapshot. Below
    * the retry limit it sets the job back to WAITING, raises the retry count, records a manager
    * message and deletes the execution, so acquireJob can create a fresh one on the next start. At
    * or above the limit it marks the job FAILED and stamps the execution's end and refresh time.
    * Both updates expect RUNNING, so a job that has meanwhile completed or been cancelled is left
    * alone.
    */
   private void attemptRetryJob(Job job) throws PortTemporarilyUnavailableException {
       //if retry is possible
        if (job.getRetryCount() < this.maxRetryCount) {
            LOGGER.info("Job {} has retry count {} which is less than the maximum of {}, retrying", job, job.getRetryCount(), this.maxRetryCount);
            //set status to waiting again, so that it's picked up by scheduler
            JobStatus retryStatus = new JobStatus(JobStatus.StatusCode.WAITING);
            try {
                // The retry count passed to ORDINALS is the value before this update raises it, so
                // 0 yields "first"; counts past its words yield "4th" and on. With the default
                // maximum of 3, timeouts at counts 0, 1 and 2 requeue the job and the timeout at
                // count 3 fails it.
                JobUpdate jobUpdate =
                        JobUpdateOperation.JobUpdate.builder(job.getId())
                                .setStatus(retryStatus)
                                .setExpectedStatusCodes(EnumSet.of(JobStatus.StatusCode.RUNNING))
                                .setIncreaseRetryCount(true)
                                .setManagerMessage("Job timed out after Job Executor having been unresponsive for more than " + JOB_TIMEOUT.toMinutes() + " minutes. " +
                                        "The job is now rescheduled for the " + (job.getRetryCount() < ORDINALS.length ? ORDINALS[job.getRetryCount()] : (job.getRetryCount() + 1) + "th") + " time. There will be a maximum of " + maxRetryCount + " attempts, after which the job will fail.")
                                .build();

                // If this update throws, deleteExecution is not reached, so the existing execution
                // stays with the job.
                persistence.updateJob(jobUpdate);

                //wipe out the job execution
                persistence.deleteExecution(job.getId());

                LOGGER.info("Job {} retry succeeded, new job status is {}", job, retryStatus);
            } catch (PortConditionException e) {
                LOGGER.warn("Could not retry a timed out job, because it was no longer in the expected state. This is probably not a problem. Job ID: "
                        + job.getId() + " Name: " + job.getName(), e);
            } catch (UnknownJobException e) {
                LOGGER.warn("Job no longer exists. This is probably not a problem. Job ID: "
                + job.getId() + " Name: " + job.getName(), e);
            }

        } else {
            LOGGER.info("Job {} has retry count {} which is over the maximum of {}, will not retry", job, job.getRetryCount(), this.maxRetryCount);
            //fail the job
            JobStatus failStatus = new JobStatus(JobStatus.StatusCode.FAILED);
            try {
                // Reached when retryCount is at least maxRetryCount. With the default of 3, the
                // job has been requeued three times and this is its fourth timeout, matching the
                // "(maxRetryCount + 1) times" in the message.
                JobUpdate jobUpdate =
                        JobUpdateOperation.JobUpdate.builder(job.getId())
                                .setStatus(failStatus)
                                .setExpectedStatusCodes(EnumSet.of(JobStatus.StatusCode.RUNNING))
                                .setManagerMessage("The job has timed out " + (maxRetryCount + 1) + " times and exceeded the maximum number of retries. There is probably a problem causing this job to make the Job Executor unresponsive.")
                                .build();

                persistence.updateJob(jobUpdate);

                //update the job execution with endtime and refreshtime
                final Instant now = Instant.now();
                // The execution is kept, not deleted, so the failed job still shows when it ended.
                ExecutionUpdate execUpdate = new ExecutionUpdate(job.getId()).withEndTime(now).withRefreshTime(now);

                persistence.updateJobExecution(execUpdate);
            } catch (PortConditionException e) {
                LOGGER.warn("Could not fail a timed out job, because it was no longer in the expected state. This is probably not a problem. Job ID: "
                        + job.getId() + " Name: " + job.getName(), e);
            } catch (UnknownJobException e) {
                LOGGER.warn("Could not fail a timed out job, because the job no longer exists. Job ID: "
                        + job.getId() + " Name: " + job.getName(), e);
            } catch (JobHasNoExecution e) {
                LOGGER.warn("Could not fail a timed out job, because the job has no execution. Job ID: "
                        + job.getId() + " Name: " + job.getName(), e);
            }
        }
    }

    @Override
    @Transactional(
        rollbackFor = {
            DeadlockLoserDataAccessException.class,
            PortConditionException.class,
            PortTemporarilyUnavailableException.class,
            UnknownJobException.class,
            JobHasNoExecution.class},
        isolation = Isolation.REPEATABLE_READ
    )
    @Retryable(
        include = DeadlockLoserDataAccessException.class, maxAttempts = 10,
        backoff = @Backoff(random = true, multiplier = 2.0, delay = 1000)
    )
    public void retryStuckJobs()
        throws PortTemporarilyUnavailableException, UnknownJobException {

        // PortConditionException and UnknownJobException are handled inside attemptRetryJob for
        // each job. Only PortTemporarilyUnavailableException is declared by attemptRetryJob and
        // can leave it.
        persistence.visitRunningJobsWithRefreshAge(JOB_TIMEOUT, this::attemptRetryJob);
    }

    /**
     * 
     * @throws InvalidJobDetailException If the passed in submission is missing details or has invalid details
     */
    @Transactional(
        rollbackFor = {
            PortConditionException.class,
            PortTemporarilyUnavailableException.class,
            UnknownJobException.class,
            JobHasNoExecution.class
        },
        isolation = Isolation.READ_COMMITTED
    )
    @Override
    public Job createJob(JobSubmission jobSubmission, String jobDefinitionJSON) throws InvalidJobDetailException, IOException, PortTemporarilyUnavailableException {

        // Stores the submission and its definition JSON and returns the link to that definition,
        // which the built Job carries to the handler.
        JobDefinitionLink newJobDefLink = persistence.insertJob(jobSubmission, jobDefinitionJSON);

        return finalizeSubmission(jobSubmission, newJobDefLink);
    }

	/**
	 * Builds the in-memory Job from the submission and definition link. It then moves the stored
	 * job from CREATED to whatever status the builder derived. The returned Job is the built
	 * object, not one read back from persistence.
	 */
	private Job finalizeSubmission(JobSubmission jobSubmission, JobDefinitionLink jobDefLink)
			throws PortTemporarilyUnavailableException, IOException {
		Job job = JobBuilder.newJobFromSubmission(jobSubmission, jobDefLink);

        JobStatus.StatusCode previousStatus = JobStatus.StatusCode.CREATED;

        try {
            JobUpdateOperation.JobUpdate jobUpdate =
                    JobUpdateOperation.JobUpdate
                        .builder(job.getId())
                        .setStatus(job.getStatus())
                        .setExpectedStatusCodes(EnumSet.of(previousStatus))
                        .build();

            // Expecting CREATED means a second finalize of the same job would fail the guard; that
            // failure is rethrown as an IOException.
            persistence.updateJob(jobUpdate);
        } catch (PortConditionException | UnknownJobException ex) { // At this point, neither of these exceptions should be possible
            throw new IOException("Failed to update status on created job", ex);
        }
		return job;
	}

    /**
     * Creates a batch of related jobs.
     */
    @Transactional(
        rollbackFor = {
            PortConditionException.class,
            PortTemporarilyUnavailableException.class,
            UnknownJobException.class,
            JobHasNoExecution.class
        },
        isolation = Isolation.READ_COMMITTED
    )
    @Override
    public Batch createBatch(BatchSubmission batchSubmission)
            throws PortTemporarilyUnavailableException, IOException {

        // Maps each submission key to its job id; the Batch keeps this map, and endJob and
        // cancelBatch later read its values to load all batch jobs.
        Map<String, UUID> jobIdMap = new  HashMap<>();

        for (String jobKey : batchSubmission.getJobs().keySet()) {
            JobSubmission jobSubmission = batchSubmission.getJobs().get(jobKey);

            jobIdMap.put(jobKey, jobSubmission.getId());
        }

        // A new batch always starts WAITING; its real status comes from updatedBatchStatus once
        // all jobs are finalized.
        Batch newBatch = new Batch(
                batchSubmission.getId(),
                batchSubmission.getName(),
                batchSubmission.getDescription(),
                Batch.Status.WAITING,
                batchSubmission.getTag(),
                batchSubmission.getFailureStrategy(),
                jobIdMap
                );

        Map<String, JobDefinitionLink> links = new HashMap<>();
        try {
            // The batch is inserted before its jobs, and each job gets the batch id before its own
            // insert.
            persistence.insertBatch(newBatch);

            // First pass: every job and definition is stored while still CREATED. Each link is
            // recorded so the finally block can remove the definitions if a later step throws.
            for (String jobKey : batchSubmission.getJobs().keySet()) {
                JobSubmission jobSubmission = batchSubmission.getJobs().get(jobKey);
                jobSubmission.setBatchId(newBatch.getId());

                final String jobDefinitionJSON = batchSubmission.getJobDefinitions().get(jobKey);
                JobDefinitionLink newJobDefLink = persistence.insertJob(jobSubmission, jobDefinitionJSON);
                links.put(jobKey, newJobDefLink);
            }

            // Second pass: statuses are set only after every job of the batch exists.
            for (String jobKey : batchSubmission.getJobs().keySet()) {
                JobSubmission jobSubmission = batchSubmission.getJobs().get(jobKey);
                JobDefinitionLink jobDefLink = links.get(jobKey);
                finalizeSubmission(jobSubmission, jobDefLink);
            }

            // Recomputed once, after all jobs have their starting status.
            persistence.updatedBatchStatus(newBatch.getId());

            //cleared on success so the finally block only removes definitions of a failed submission
            links.clear();
        } finally {
            // Runs on success too; by then links has been cleared, so nothing is deleted.
            deleteJobDefinitionsIgnoreExceptions(links.values());
        }

        return newBatch;
    }

    /**
     * Deletes each given definition and logs any failure, continuing with the rest. Catching
     * Throwable keeps a failed cleanup inside createBatch's finally block from replacing the
     * exception that caused the cleanup.
     */
    private void deleteJobDefinitionsIgnoreExceptions(Collection<JobDefinitionLink> jobDefinitions){

        for (JobDefinitionLink jobDefinitionLink : jobDefinitions) {
            try{
                persistence.deleteJobDefinition(jobDefinitionLink);
            }catch (Throwable e){
                LOGGER.error("Error when cleaning up job definition: " + jobDefinitionLink.getLink());
            }
        }
    }

    /**
     * Returns null for an unknown batch and returns a DONE batch unchanged. Otherwise it cancels
     * each job not yet in a final state, recomputes the batch status, and re-reads the batch so
     * the caller sees the new status. Jobs that leave their state during the loop make
     * cancelJobNoBatchHandling return null, which is ignored; jobs that have vanished are logged.
     * Deadlocks are retried as in retryStuckJobs.
     */
    @Override
    /**
     *
     * @param batchId
     * @param userId User that cancelled the batch
     */
    @Transactional(
            rollbackFor = {
                    DeadlockLoserDataAccessException.class,
                    PortConditionException.class,
                    PortTemporarilyUnavailableException.class,
                    UnknownJobException.class,
                    JobHasNoExecution.class
            },
            isolation = Isolation.REPEATABLE_READ
    )
    @Retryable(
            include = DeadlockLoserDataAccessException.class, maxAttempts = 10,
            backoff = @Backoff(random = true, multiplier = 2.0, delay = 1000)
    )
    public Batch cancelBatch(UUID batchId, String userId)
            throws PortTemporarilyUnavailableException {

        Batch batch = findBatch(batchId);

        if (batch == null) {
            return null;
        }

        // The job snapshot is read once; each cancel still carries its own status guard.
        if (batch.getStatus() != Batch.Status.DONE) {
            List<JobWithExecution> jobs = persistence.findJobs(new HashSet<>(batch.getJobs().values()));

            for (JobWithExecution jobWithExecution : jobs) {
                Job job = jobWithExecution.getJob();

                if (!job.getStatus().getStatusCode().isFinalState()) {
                    try {
                        cancelJobNoBatchHandling(job.getId(), userId);
                    } catch (UnknownJobException e) {
                        LOGGER.warn("Tried to cancel job from a batch, but was unable to find it in the database. BatchId="
                                + batch.getId() + " JobId=" + job.getId(), e);
                    }
                }
            }

            updateBatchStatusCleanupIfCompleted(batch);

            batch = findBatch(batchId);
        }

        return batch;
    }


    /**
     * Finds und distributes a job to an job handler.
     * The manager looks at the jobrequest queue to see which handler is available.
     * Then the manager creates a job task and sends it to the providede request-destination address.
     * @return the distributed job
     */
    @Override
    @Transactional(
        rollbackFor = {
                DeadlockLoserDataAccessException.class,
            PortConditionException.class,
            PortTemporarilyUnavailableException.class,
            UnknownJobException.class,
            JobHasNoExecution.class
        },
        isolation = Isolation.REPEATABLE_READ
    )
    @Retryable(
        include = DeadlockLoserDataAccessException.class, maxAttempts = 10,
        backoff = @Backoff(random = true, multiplier = 2.0, delay = 1000)
    )
    public JobPackage distributeFirstJobInQueue()
            throws PortTemporarilyUnavailableException, UnknownJobException, GceConfigurationException  {
    	
    	// Checked before any request is reserved, so handler requests stay queued during
    	// maintenance.
    	if(settingsProvider.isInMaintenanceMode()) {
    		
    		// JobExcecutor is under maintenance. Do not start any job ...
    		return null;
    	}

        // try-with-resources closes the reservation on every exit path, including exceptions, and
        // before the catch block below runs.
        try (ReservedJobRequest reservedJobRequest = jobRequestReceiver.reserveJobRequest()) {
            if (reservedJobRequest == null) {
                // There are currently no JobRequests available.
                return null;
            }
            
            JobRequest request = reservedJobRequest.getJobRequest();

            // The handler id from the request is stored on the new execution and later required
            // from that handler's reports.
            Job acquiredJob = acquireJob(request.getHandlerId());

            if (acquiredJob == null) {
                // There are currently no more jobs available, abandon the reservation
                // so other Job Managers can pick up this Job Request.
                LOGGER.debug("No jobs available, abandoning reserved job request {}", reservedJobRequest);

                reservedJobRequest.abandon();

                return null;
            }

            LOGGER.debug("Ready to ship job {}", acquiredJob);

            // A START package holding the definition link, tag, output settings and creating user.
            // If the user id is missing, getJobPackageUserId throws IllegalArgumentException. That
            // unchecked exception rolls back the RUNNING status and execution created by
            // acquireJob, and nothing has been sent yet.
            JobPackage newJobPackage =
                    new JobPackage(
                            acquiredJob.getId(), 
                            JobTask.START, 
                            acquiredJob.getDefinitionLink(), 
                            acquiredJob.getTag(),
                            createJobOutput(acquiredJob),
                            getJobPackageUserId(acquiredJob)
                    );

            messagePort.convertAndSend(request.getDestination(), newJobPackage);

            LOGGER.info("Job with id {} distributed to handler {}", acquiredJob.getId(), request.getHandlerId());

            // Called only after convertAndSend has returned, so a send that throws leaves the
            // request not taken.
            reservedJobRequest.take();

            return newJobPackage;
        } catch (PortConditionException ex) {
            // The job was no longer in the expected state, return null so that the scheduler just retries later
            LOGGER.info("Could not distribute job since it was no longer in the expected state.", ex);

            return null;
        }
    }

    /**
     * Objects.requireNonNull throws NullPointerException for a null job. StringUtils.isNullOrEmpty
     * rejects null and "" but lets a blank string such as " " through.
     */
    private String getJobPackageUserId(Job acquiredJob) {

        final String userId = Objects.requireNonNull(acquiredJob).getCreatedByUserId();
        if (StringUtils.isNullOrEmpty(userId))
            throw new IllegalArgumentException("Job user Id cannot be an empty string");

        return userId;
    }
    /**
     * Bundles the batch job id, the job's temporary output folder, the folders it needs from other
     * jobs and its failure strategy for the handler.
     */
    private JobOutput createJobOutput(Job job)
    {
    	// TODO Check for NullPoinyterException
        return new JobOutput(job.getBatchJobId(), 
        		batchTempOutputManager.getTempOutputFolderForJob(job),
        		job.getRequiredTempOutputFolders(),
        		job.getFailureStrategy());
    }

    /**
     * Cancels one job, then applies batch rules when the job belongs to a batch and the cancel
     * actually happened. A null result means the job was already final, and nothing else is done.
     * Under FAIL_FAST, dependents whose own failure strategy is FAIL_FAST are cancelled
     * transitively. Remaining ON_HOLD dependents are then moved to WAITING, and the batch status
     * is recomputed.
     */
    @Override
    @Transactional(
        rollbackFor = {
            DeadlockLoserDataAccessException.class,
            PortConditionException.class,
            PortTemporarilyUnavailableException.class,
            UnknownJobException.class,
            JobHasNoExecution.class
        },
        isolation = Isolation.REPEATABLE_READ
    )
    @Retryable(
        include = DeadlockLoserDataAccessException.class, maxAttempts = 10,
        backoff = @Backoff(random = true, multiplier = 2.0, delay = 1000)
    )
    public void cancelJob(UUID jobId, String userId)
            throws PortTemporarilyUnavailableException, UnknownJobException{

        Job job = cancelJobNoBatchHandling(jobId, userId);

        if (job != null && job.getBatchId() != null) {
            Batch batch = persistence.findBatch(job.getBatchId());

            // return whether the depending job should be cancelled depending on batch Failure strategy
            if (JobManagerImpl.checkCancelDependentJobsOnCancel(batch)) {
                cancelDependentJobsRecursively(jobId, userId);
            }

            // Runs for both strategies. Under CONTINUE it releases every ON_HOLD dependent. Under
            // FAIL_FAST it releases only those the recursion did not cancel, since cancelled jobs
            // are no longer ON_HOLD.
            persistence.updateJobDependingOnJob(jobId, JobStatus.StatusCode.WAITING, JobStatus.StatusCode.ON_HOLD);

            updateBatchStatusCleanupIfCompleted(batch);
        }
    }

    /**
     * Depth-first walk over jobs that depend on the given one. Each dependent whose job-level
     * strategy is FAIL_FAST is cancelled, and its own dependents are visited next. A dependent
     * with another strategy is neither cancelled nor descended into, so jobs below it are reached
     * only through another path.
     */
    private void cancelDependentJobsRecursively(UUID jobId, String userId) throws UnknownJobException, PortTemporarilyUnavailableException {

        Set<UUID> otherJobIds = persistence.findJobsDependingOnJob(jobId);

        for (UUID otherJobId : otherJobIds) {
            Job otherJob = findJob(otherJobId);
            if (otherJob.getFailureStrategy() == Job.FailureStrategy.FAIL_FAST) {
                cancelJobNoBatchHandling(otherJobId, userId);
                cancelDependentJobsRecursively(otherJobId, userId);
            }
        }
    }

    /**
     * Decides from the batch's failure strategy whether cancelling a job cascades to its
     * dependents. A null strategy makes the enum switch throw NullPointerException, and any value
     * besides CONTINUE and FAIL_FAST throws RuntimeException.
     */
    public static boolean checkCancelDependentJobsOnCancel(Batch batch) {
        switch (batch.getFailureStrategy()) {
            case CONTINUE:
                return false;
            case FAIL_FAST:
                return true;
            default:
                throw new RuntimeException("Unexpected batch failure strategy: " + batch.getFailureStrategy());
        }
    }

    /**
     * Cancels one job from any non-final status, records the cancelling user (null when called
     * from endJob), deletes its definition and sends a notification. It does no batch bookkeeping.
     * It throws UnknownJobException for a missing id and returns null when the job was already
     * final. The returned Job was read before the update, so its status field still shows the
     * pre-cancel value.
     */
    private Job cancelJobNoBatchHandling(UUID jobId, String userId) throws PortTemporarilyUnavailableException, UnknownJobException {
        JobStatus newStatus = new JobStatus(JobStatus.StatusCode.CANCELLED);

        Job job = persistence.findJob(jobId);
        
        if(job == null) {
        	throw new UnknownJobException(jobId.toString());
        }
        
        Set<JobStatus.StatusCode> cancelPossibleStatusCodes =
                JobStatus.StatusCode.nonFinalStates();

        try {
            JobUpdateOperation.JobUpdate jobUpdate =
                    JobUpdateOperation.JobUpdate.builder(jobId)
                            .setStatus(newStatus)
                            .setExpectedStatusCodes(cancelPossibleStatusCodes)
                            .setModifyUserId(userId)
                            .build();

            persistence.updateJob(jobUpdate);

            try {
                // A failed definition delete is only logged; the cancel stays in effect and the
                // notification is still sent.
                persistence.deleteJobDefinition(jobId);
            } catch (IOException e) {
                LOGGER.warn(MessageFormat.format("Failed to delete job definition after job failed. Job ID: {0}", jobId), e);
            }

            notificationPort.sendNotification(jobId);

            return job;
        } catch (PortConditionException ex) {
            // Most likly the error was caused by trying to cancel a job that can not be cancelled at this point in time.
            // Return null since no Job was cancelled.
            return null;
        }
    }

    /**
     * Changes priority only while the job is WAITING; in any other state the change is skipped
     * silently. Either way the job and execution are read back, so the caller learns whether the
     * new priority applied by comparing the returned priority.
     */
    @Override
    @Transactional(
        rollbackFor = {
            DeadlockLoserDataAccessException.class,
            PortConditionException.class,
            PortTemporarilyUnavailableException.class,
            UnknownJobException.class,
            JobHasNoExecution.class
        },
        isolation = Isolation.REPEATABLE_READ
    )
    @Retryable(
        include = DeadlockLoserDataAccessException.class, maxAttempts = 10,
        backoff = @Backoff(random = true, multiplier = 2.0, delay = 1000)
    )
    public JobWithExecution modifyPriority(UUID jobId, JobPriority priority, String userId) throws PortTemporarilyUnavailableException, UnknownJobException {

        try {
            JobUpdate jobUpdate =
                    JobUpdateOperation.JobUpdate.builder(jobId)
                            .setPriority(priority)
                            .setModifyUserId(userId)
                            .setExpectedStatusCodes(EnumSet.of(JobStatus.StatusCode.WAITING))
                            .build();

            persistence.updateJob(jobUpdate);
        } catch (PortConditionException e)
        {
            // Job did not have status 'waiting', priority can not be changed.
            // Return current status of the job
        }

        return findJobAndExecution(jobId);
    }

    /**
     * The find and search methods below only delegate to persistence under READ_COMMITTED. Callers
     * in this class treat a null job or batch as not found.
     */
    @Override
    @Transactional(
            rollbackFor = {
                PortConditionException.class,
                PortTemporarilyUnavailableException.class,
                UnknownJobException.class,
                JobHasNoExecution.class
            },
            isolation = Isolation.READ_COMMITTED
    )
    public Job findJob(UUID jobId) throws PortTemporarilyUnavailableException
    {
        return persistence.findJob(jobId);
    }
    @Override
    @Transactional(
            rollbackFor = {
                PortConditionException.class,
                PortTemporarilyUnavailableException.class,
                UnknownJobException.class,
                JobHasNoExecution.class
            },
            isolation = Isolation.READ_COMMITTED
    )
    public Batch findBatch(UUID batchId) throws PortTemporarilyUnavailableException
    {
        return persistence.findBatch(batchId);
    }
    @Override
    @Transactional(
            rollbackFor = {
                PortConditionException.class,
                PortTemporarilyUnavailableException.class,
                UnknownJobException.class,
                JobHasNoExecution.class
            },
            isolation = Isolation.READ_COMMITTED
    )
    public JobWithExecution findJobAndExecution(UUID jobId) throws PortTemporarilyUnavailableException
    {
        return persistence.findJobWithExecution(jobId);
    }
    @Override
    @Transactional(
            rollbackFor = {
                PortConditionException.class,
                PortTemporarilyUnavailableException.class,
                UnknownJobException.class,
                JobHasNoExecution.class
            },
            isolation = Isolation.READ_COMMITTED
    )
    public List<JobWithExecution> searchJobAndExecution(JobQueryExpressions queryExpressions)
        throws PortTemporarilyUnavailableException
    {
        return persistence.searchJobAndExecution(queryExpressions);
    }
    @Override
    @Transactional(
            rollbackFor = {
                PortConditionException.class,
                PortTemporarilyUnavailableException.class
            },
            isolation = Isolation.READ_COMMITTED
    )
    public List<Batch> searchBatches(BatchQueryExpressions queryExpressions)
            throws PortTemporarilyUnavailableException
    {
            return persistence.searchBatches(queryExpressions);
    }

    /**
     * Returns null for null. A message shorter than the limit is returned as is; anything at or
     * above it is cut to the first 307200 characters. A 400000-character message becomes 307200;
     * one of exactly 307200 also goes through substring and comes back at the same length.
     */
    private String trimJobMessage(String message) {
        if (message == null) {
            return null;
        }

        if (message.length() < MAX_JOB_MESSAGE_LENGTH) {
            return message;
        }

        LOGGER.debug("Message trimmed because it was too large. Original message size: " + message.length());

        return message.substring(0, MAX_JOB_MESSAGE_LENGTH);
    }

    /**
     * Applies one handler report in a REPEATABLE_READ transaction. Deadlocks are retried up to 30
     * times; other failures are logged rather than thrown, except an unknown report type. RUNNING
     * reports that no longer match the job or handler get a STOP message; a temporarily
     * unavailable persistence is ignored, so the next report tries again. For COMPLETED and
     * FAILED, notification is sent only after endJob has finished.
     */
    @Override
    @Transactional(
        rollbackFor = {
            DeadlockLoserDataAccessException.class,
            PortConditionException.class,
            PortTemporarilyUnavailableException.class,
            UnknownJobException.class,
            JobHasNoExecution.class
        },
        isolation = Isolation.REPEATABLE_READ
    )
    @Retryable(
        include = DeadlockLoserDataAccessException.class, maxAttempts = 30,
        label = "Retry",
        // set backoff in the following bounds: 2^0 * 1s=1s, 2=2s, 2^2 * 1s=4s, 2^3 * 1s=8s, 2^4 * 1s=16s...
        backoff = @Backoff(random = true, multiplier = 2.0, delay = 1000)
    )
    public void receiveJobStatus(JobStatusReport report) {
        // Trimmed once, before the switch, so every report type stores at most
        // MAX_JOB_MESSAGE_LENGTH characters.
        String trimmedMessage = trimJobMessage(report.getMessage());

        switch (report.getReportType()) {
            case RUNNING:
                LOGGER.debug("Received confirmation of job running for jobId: " + report.getJobId());
                try {
                    refreshJob(
                            report.getJobId(),
                            trimmedMessage,
                            report.getMetrics(),
                            JobStatus.StatusCode.RUNNING,
                            report.getHandlerId());
                } catch (PortTemporarilyUnavailableException ex) {
                    LOGGER.warn("Refresh running job {} failed after report from handler {}. Persistence is temporarily unavailable. No action taken.",
                            report.getJobId().toString(), report.getHandlerId(), ex);
                } catch (PortConditionException ex) {
                    LOGGER.warn("Refresh job {} failed. Job cancelled by user or owned by another Job Handler. Sending stop to handler {}",
                            report.getJobId().toString(), report.getHandlerId(), ex);
                    sendStopmessageForJob(report);
                } catch (UnknownJobException ex) {
                    LOGGER.warn("Refresh job {} failed. Job has stopped existing. Sending stop to handler {}",
                            report.getJobId().toString(), report.getHandlerId(), ex);
                    sendStopmessageForJob(report);
                } catch (JobHasNoExecution ex) {
                    LOGGER.warn("Refresh job {} failed. Job has no execution. Sending stop to handler {}",
                            report.getJobId().toString(), report.getHandlerId(), ex);
                    sendStopmessageForJob(report);
                }
                break;
            case COMPLETED:
                LOGGER.debug("Received message of job completed for jobId: " + report.getJobId());
                try {
                    completeJob(report.getJobId(), trimmedMessage, report.getResultUrl(), report.getHandlerId());
                    notificationPort.sendNotification(report.getJobId());
                } catch (PortTemporarilyUnavailableException ex) {
                    LOGGER.warn("Setting completed status for job {} failed after report from handler {} - Persistence is temporarily unavailable. No action taken. The job will be re-processed when time-out limit is reached.", report.getJobId().toString(), report.getHandlerId(), ex);
                } catch (PortConditionException ex) {
                    // Catching the exception stops Spring from rolling back on it, so the
                    // transaction must be marked rollback-only explicitly. This undoes the
                    // COMPLETED status written before the handler check failed, and the
                    // sendNotification that follows completeJob is not reached.
                    LOGGER.warn("Complete job failed. Job cancelled by user or owned by another Job Handler. Job ID: {}, Handler ID: {}", report.getJobId(), report.getHandlerId(), ex);
                    // The job's status may already have changed before the handler check failed.
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                } catch (UnknownJobException ex) {
                    LOGGER.warn("Complete job failed because Job no longer exists. Job ID: {}, Handler ID: {}", report.getJobId(), report.getHandlerId(), ex);
                } catch (JobHasNoExecution ex) {
                    LOGGER.warn("Complete job failed because Job has no Execution. Job ID: {}, Handler ID: {}", report.getJobId(), report.getHandlerId(), ex);
                } catch (IOException ex) {
                    LOGGER.warn("Failed to delete job definition after job was completed. Job ID: {}", report.getJobId(), ex);
                }
                break;
            case FAILED:
                LOGGER.debug("Received jobFailed for jobId: " + report.getJobId());
                try {
                    failJob(report.getJobId(), trimmedMessage, report.getResultUrl(), report.getHandlerId());
                    notificationPort.sendNotification(report.getJobId());
                } catch (PortTemporarilyUnavailableException ex) {
                    LOGGER.warn("Error refreshing jobstatus to failed {} after report from handler {} - Persistence is temporarily unavailable. No action taken. The job will be re-tried when time-out limit is reached", report.getJobId().toString(), report.getHandlerId(), ex);
                } catch (PortConditionException ex) {
                    LOGGER.warn("Changing job state to 'failed' failed. Job {}\u00a0owned by another Job Handler. Received report from handler with ID: {}", report.getJobId(), report.getHandlerId(), ex);
                    // Same reasoning as for COMPLETED: the FAILED status may already be written
                    // when the handler check fails, so the whole transaction is marked for
                    // rollback.
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                } catch (UnknownJobException ex) {
                    LOGGER.warn("Changing job state to 'failed' failed. Job {} has stopped existing. Received report from handler with ID: {}", report.getJobId(), report.getHandlerId(), ex);
                } catch (JobHasNoExecution ex) {
                    LOGGER.warn("Changing job state to 'failed' failed. Job {} has no Execution. Received report from handler with ID: {}", report.getJobId(), report.getHandlerId(), ex);

                } catch (IOException ex) {
                    LOGGER.warn(MessageFormat.format("Failed to delete job definition after job failed. Job ID: {0}", report.getJobId()), ex);
                }
                break;
            default:
                // IllegalStateException is not a listed retry type, so an unknown report type
                // fails once and rolls back.
                throw new IllegalStateException("Unexpected report type received: " + report.getReportType());
        }
    }

    /**
     * Replies to the address the report came from. Only the job id and STOP are set; the other
     * package fields are null.
     */
    private void sendStopmessageForJob(JobStatusReport report) {
        messagePort.convertAndSend(report.getSource(), new JobPackage(report.getJobId(), JobTask.STOP, null, null, null, null));
    }
}
