/*
 * Drives the job manager's periodic work: handing waiting jobs to handlers, retrying stuck jobs,
 * reporting the queue load factor and pruning old job data. Each task hands its work to one
 * collaborator injected through the constructor. The retention limits are read from properties
 * once, when the bean is created, and are passed on every cleanup run. Fixed delays count from the
 * end of the previous run, so a slow run of one task never overlaps itself.
 */
package com.valnorex.sky.services.job.manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs the scheduled operations on JobManagerConfig's scheduledTaskExecutor, the one scheduler of
 * the context. Intervals are properties, so tests can keep the schedules out of their way.
 */
@Component
public class JobManagerSchedules {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobManagerSchedules.class);

  private final ScheduledJobManagerOperations operations;
  private final QueueLoadMonitor queueLoadMonitor;
  private final JobDataRetention jobDataRetention;

  /**
   * Retention limits, handed unchanged to JobDataRetention.cleanup on each cron run.
   */
  @Value("${retention.maxarchivedjobs}")
  private int maxArchivedJobs;

  @Value("${retention.maxnotarchivedjobs}")
  private int maxNotArchivedJobs;

  @Value("${retention.maxfailedorcancelledjobageindays}")
  private int maxFailedOrCancelledJobAgeInDays;

  public JobManagerSchedules(ScheduledJobManagerOperations operations, QueueLoadMonitor queueLoadMonitor,
      JobDataRetention jobDataRetention) {
    this.operations = operations;
    this.queueLoadMonitor = queueLoadMonitor;
    this.jobDataRetention = jobDataRetention;
  }

  /**
   * Hands out waiting jobs until no handler asks for work or no job waits.
   */
  @Scheduled(initialDelayString = "${jobdistribution.interval.ms}", fixedDelayString = "${jobdistribution.interval.ms}")
  public void distributeJobs() {
    try {
      int distributed = 0;
      // Each non-null result is one job handed out, and null ends the loop, so one run drains as
      // much of the queue as the handlers accept.
      while (operations.distributeFirstJobInQueue() != null) {
        distributed++;
      }
      if (distributed > 0) {
        LOGGER.info("Distributed {} jobs", distributed);
      }
    } catch (Exception e) {
      // Jobs handed out before the failure stay handed out; only the count log is lost, and the
      // next run picks up the rest.
      LOGGER.warn("Job distribution failed, it is tried again on the next run", e);
    }
  }

  @Scheduled(initialDelayString = "${stuckjobretry.interval.ms}", fixedDelayString = "${stuckjobretry.interval.ms}")
  public void retryStuckJobs() {
    try {
      operations.retryStuckJobs();
    } catch (Exception e) {
      LOGGER.warn("Retrying stuck jobs failed, it is tried again on the next run", e);
    }
  }

  @Scheduled(initialDelayString = "${loadfactor.report.interval.ms}", fixedDelayString = "${loadfactor.report.interval.ms}")
  public void reportLoadFactor() {
    queueLoadMonitor.evaluateAndReportLoadFactorMetric();
  }

  @Scheduled(cron = "${retention.cron}")
  public void cleanup() {
    jobDataRetention.cleanup(maxArchivedJobs, maxNotArchivedJobs, maxFailedOrCancelledJobAgeInDays);
  }
}
