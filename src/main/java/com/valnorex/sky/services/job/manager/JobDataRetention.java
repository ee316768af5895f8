/*
 * Runs one data retention pass over stored jobs. It deletes old failed and cancelled jobs, purges
 * jobs stuck in the created state, archives the oldest jobs when too many are live, trims the
 * archive, and clears the S3 temp output of finished batches. Each step catches the checked port
 * exceptions it can hit and logs them, so such a failure in one step does not stop the later
 * steps. Cutoffs are computed as midnight UTC. The persistence port does the selection and
 * deletion, and BatchTempOutputManager supplies the batch folders.
 */
package com.valnorex.sky.services.job.manager;

import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.domain.JobStatus;
import com.valnorex.sky.services.job.manager.ports.DeleteArchivedJobsInfo;
import com.valnorex.sky.services.job.manager.ports.JobPersistencePort;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobDataRetention {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobDataRetention.class);

  private final JobPersistencePort jobPersistence;
  private final BatchTempOutputManager batchTempOutputManager;

  @Autowired
  public JobDataRetention(JobPersistencePort jobPersistence,
      BatchTempOutputManager batchTempOutputManager) {
    this.jobPersistence = jobPersistence;
    this.batchTempOutputManager = batchTempOutputManager;
  }


  /**
   * Archiving runs before the archive trim, so the trim acts on the archive after this pass's
   * moves. Temp output cleanup comes last and needs a batch to be DONE.
   */
  public void cleanup(int maxArchivedJobs, int maxNotArchivedJobs,
      int maxFailedOrCancelledJobAgeInDays) {
    LOGGER.info("Started scheduled database job archival and clean up...");
    LOGGER.info("Jobs before starting data retention: " + countJobs());
    LOGGER.info("Archived jobs before starting data retention: " + countArchivedJobs());

    LOGGER.info("Using maxNotArchivedJobs: " + maxNotArchivedJobs);
    LOGGER.info("Using maxArchivedJobs: " + maxArchivedJobs);
    cleanupOldFailedAndCancelledJobs(maxFailedOrCancelledJobAgeInDays);
    cleanupJobsStayingInCreatedState();
    archiveJobsIfMaxJobsExceeded(maxNotArchivedJobs);
    deleteArchivedJobsIfMaxExceeded(maxArchivedJobs);
    cleanupTempBatchOutput();

    LOGGER.info("Finished scheduled database clean up ...");
    LOGGER.info("Jobs after starting data retention: " + countJobs());
    LOGGER.info("Archived jobs after starting data retention: " + countArchivedJobs());
  }

  private int countArchivedJobs() {
    try {
      return jobPersistence.countArchivedJobs();
    } catch (PortTemporarilyUnavailableException e) {
      LOGGER.error("Error counting archived jobs", e);
      // -1 marks a failed count in the log lines; it is not a real total.
      return -1;
    }
  }

  private int countJobs() {
    try {
      return jobPersistence.countNotArchivedJobs();
    } catch (PortTemporarilyUnavailableException e) {
      LOGGER.error("Error counting jobs", e);
      return -1;
    }
  }

  /**
   * The listing may include batches that are still running, so each id is looked up and only DONE
   * batches are cleaned.
   */
  void cleanupTempBatchOutput() {
    Set<UUID> batchIds = batchTempOutputManager.listBatchesWithTempOutput();
    LOGGER.info("Found " + batchIds.size() + " batches that must be cleaned up in S3 if they are done");

    for (UUID batchId : batchIds) {
      try {
        tryCleanupTempBatchOutput(batchId);
      } catch (RuntimeException | Error e) {
        // prevent unexpected errors from blocking other batches from being cleaned up
        LOGGER.error("Error cleaning up temp output for batch " + batchId);
      }
    }
  }

  private void tryCleanupTempBatchOutput(UUID batchId) {
    try {
      Batch batch = jobPersistence.findBatch(batchId);
      // Any status other than DONE leaves that batch's files in place.
      if (batch.getStatus() == Batch.Status.DONE) {
        LOGGER.info("Deleting S3 files for batchId=" + batchId);
        batchTempOutputManager.cleanupTempBatchOutput(batch);
      }
    } catch (PortTemporarilyUnavailableException e) {
      LOGGER.error("Error performing clean up for batchId=" + batchId);
    }
  }

  /**
   * The cutoff is midnight UTC of today's date minus the given days; for 30 it is the start of the
   * day thirty days back. The result sums failed and cancelled deletions, and a failed delete
   * counts as 0.
   */
  public int cleanupOldFailedAndCancelledJobs(int maxFailedOrCancelledJobAgeInDays) {
    LocalDate today = LocalDate.now();
    Period periodMaxFailedOrCancelledAge = Period.ofDays(maxFailedOrCancelledJobAgeInDays);
    LocalDate lastYear = today.minus(periodMaxFailedOrCancelledAge);
    // LocalDate.now() uses the system zone while the day start is read as UTC, so the cutoff can
    // shift by the zone offset.
    Instant lastYearInstant = lastYear.atStartOfDay().toInstant(ZoneOffset.UTC);

    // Delete failed and cancelled jobs older than lastYear.
    return deleteOldJobs(lastYearInstant, JobStatus.StatusCode.FAILED) + deleteOldJobs(
        lastYearInstant, JobStatus.StatusCode.CANCELLED);
  }

  void cleanupJobsStayingInCreatedState() {
    LocalDate today = LocalDate.now();
    LocalDate yesterday = today.minusDays(1);
    Instant yesterdayInstant = yesterday.atStartOfDay().toInstant(ZoneOffset.UTC);

    // Delete jobs still in created state since before the start of yesterday.
    deleteStaleJobsAndDefinitions(yesterdayInstant, JobStatus.StatusCode.CREATED);
  }

  /**
   * Hands the cap to the port, which reports how many archived jobs, related live jobs, batches
   * and dependencies it deleted. A port outage is logged and the trim is skipped for this pass.
   */
  void deleteArchivedJobsIfMaxExceeded(int maxArchivedJobs) {
    try {
      DeleteArchivedJobsInfo deleteInfo = jobPersistence
          .deleteOldArchivedJobsFromOffset(maxArchivedJobs);
      LOGGER.info("Deleted " + deleteInfo.getDeletedArchivedJobs() + " archived jobs");
      LOGGER.info("Deleted " + deleteInfo.getDeletedNotArchivedJobs()
          + " not archived jobs because they belonged to batches with deleted archived jobs");
      LOGGER.info("Deleted " + deleteInfo.getDeletedBatches() + " batches");
      LOGGER.info("Deleted " + deleteInfo.getDeletedDependencies() + " job dependencies");
      LOGGER.debug("Max archived jobs: " + maxArchivedJobs);
    } catch (PortTemporarilyUnavailableException e) {
      LOGGER.warn("Error deleting archived jobs", e);
    }
  }

  /**
   * Asks the port for the timestamp at the count threshold maxNotArchivedJobs. An empty result
   * means there is nothing to archive and returns 0. Otherwise the cutoff is rounded up to the
   * next midnight UTC, so whole days are moved together.
   */
  int archiveJobsIfMaxJobsExceeded(int maxNotArchivedJobs) {
    try {
      Optional<Instant> timestampForArchiving = jobPersistence
          .getTimeStampForArchivableJobAtCountThreshold(maxNotArchivedJobs);

      if (!timestampForArchiving.isPresent()) {
        return 0;
      }

      Instant timestampForArchivalSelection = getStartOfNextDayTimestampForMovingJobsToArchive(
          timestampForArchiving.get());
      int movedJobs = jobPersistence.moveArchivableJobsToArchive(timestampForArchivalSelection);
      LOGGER.info("Moved " + movedJobs + " to archive");
      return movedJobs;
    } catch (PortTemporarilyUnavailableException e) {
      LOGGER.warn("Error when moving jobs to archive", e);
      return 0;
    }
  }

  /**
   * Rounds up to the next midnight UTC: 15:42 UTC on a day gives 00:00 of the following day, and
   * an input of exactly 00:00 still moves a full day ahead.
   */
  public static Instant getStartOfNextDayTimestampForMovingJobsToArchive(Instant timestamp) {
    LocalDateTime timestampForArchivalSelection = LocalDateTime.ofInstant(timestamp,
        ZoneOffset.UTC);
    // Add 1 day
    return timestampForArchivalSelection
        .plusDays(1)
        // Truncate to start of next day
        .withHour(0).withMinute(0).withSecond(0).withNano(0)
        .toInstant(ZoneOffset.UTC);
  }

  /**
   * A failure is logged and counted as 0, so the caller's sum covers only successful deletes.
   */
  private int deleteOldJobs(Instant timeLimit, JobStatus.StatusCode status) {
    try {
      int deletedJobs = jobPersistence.deleteStaleJobs(timeLimit, status, false);
      LOGGER.info("Deleting " + deletedJobs + " having status " + status.name());
      return deletedJobs;
    } catch (PortTemporarilyUnavailableException | IOException e) {
      LOGGER.warn(String.format(
          "Error deleting stale %s jobs older than %s. Deletion will be retried in the next scheduled clean up.",
          status.name(), timeLimit), e);
      return 0;
    }
  }

  private void deleteStaleJobsAndDefinitions(Instant timeLimit, JobStatus.StatusCode status) {
    try {
      List<Job> jobsInCreateState = jobPersistence.findStaleJobsInCreatedState(timeLimit);

      // Each job's definition is deleted first and the jobs afterwards in one call. An exception
      // midway leaves all these jobs, and the definitions not yet deleted, in place.
      for (Job job : jobsInCreateState) {
        jobPersistence.deleteJobDefinition(job.getDefinitionLink());
      }
      List<UUID> jobIds = jobsInCreateState.stream().map(Job::getId).collect(Collectors.toList());

      jobPersistence.deleteJobs(jobIds);

      LOGGER.warn("Purged {} stale job definitions.", jobIds.size());

    } catch (PortTemporarilyUnavailableException | IOException e) {
      LOGGER.warn(
          String.format("Error deleting stale %s jobs and job definitions older than %s",
              status.name(), timeLimit), e);
    }
  }

}
