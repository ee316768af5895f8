/*
 * Drives the started job manager end to end. The test sends job requests and status reports onto
 * the real queues itself, then calls the scheduled operations and the listener's poll directly
 * instead of waiting for the scheduler. It checks the results in the database, in S3, in the stub
 * SNS topic and in the stub CloudWatch. A handler is identified by a name, and its own queue is
 * that name plus "-queue": requestWork announces that queue, and nextPackage reads the START or
 * STOP package from it. Each test starts with emptied tables and drained queues.
 */
package com.valnorex.sky.services.job.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.services.job.manager.adapters.SqsJobStatusListener;
import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.BatchQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.BatchSubmission;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.domain.JobArchiveStatus;
import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.JobStatus.StatusCode;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;
import com.valnorex.sky.services.job.manager.domain.ValueExpressionParser;
import com.valnorex.sky.services.job.manager.ports.JobWithExecution;
import com.valnorex.sky.services.job.manager.ports.handler.JobHandlerId;
import com.valnorex.sky.services.job.manager.ports.handler.JobMetrics;
import com.valnorex.sky.services.job.manager.ports.handler.JobPackage;
import com.valnorex.sky.services.job.manager.ports.handler.JobRequest;
import com.valnorex.sky.services.job.manager.ports.handler.JobStatusReport;
import com.valnorex.sky.services.job.manager.ports.handler.JobTask;
import com.valnorex.sky.services.job.manager.ports.handler.ReportType;
import com.valnorex.sky.stubs.aws.InMemoryAmazonCloudWatch;
import com.valnorex.sky.stubs.aws.InMemoryAmazonSNS;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * One test per job of the service, through the started application; the test plays the job
 * handler on the queues.
 */
class JobManagerJobsTest extends DatabaseTestBase {

	/**
	 * A separate mapper with default settings, so the JSON it writes and reads matches what the
	 * adapters' default mapper produces and expects.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * One day in milliseconds (86,400,000), used to back-date create times in the retention test.
	 */
	private static final long DAY = Duration.ofDays(1).toMillis();

	@Autowired private JobManager jobManager;
	/**
	 * The implementation class is injected as well, to reach setMaxRetryCount, which the
	 * JobManager type does not offer.
	 */
	@Autowired private JobManagerImpl jobManagerImpl;
	@Autowired private JobManagerSchedules schedules;
	@Autowired private SqsJobStatusListener statusListener;
	@Autowired private BatchTempOutputManager batchTempOutputManager;
	@Autowired private AmazonSQS sqs;
	@Autowired private AmazonS3 s3;
	/**
	 * In-memory stubs that record what was published, so assertions can read back SNS messages and
	 * the latest CloudWatch datum.
	 */
	@Autowired private InMemoryAmazonSNS sns;
	@Autowired private InMemoryAmazonCloudWatch cloudWatch;
	@Autowired private ApplicationMetricService metricService;
	@Autowired private ScheduledTaskHolder scheduledTasks;
	@Value("${sky.jobrequestqueue}") private String requestQueue;
	@Value("${sky.jobstatusqueue}") private String statusQueue;
	@Value("${sky.jobstatustopicarn}") private String topic;
	@Value("${sky.metricsnamespace}") private String namespace;

	/**
	 * Drains up to ten messages per queue, which is the most one receive returns; any left over
	 * from an earlier test could be handled by this one.
	 */
	@BeforeEach
	void drainQueues() {
		for (String queue : List.of(requestQueue, statusQueue)) {
			for (Message message : receive(queue)) {
				sqs.deleteMessage(url(queue), message.getReceiptHandle());
			}
		}
	}

	private String url(String queue) {
		return sqs.getQueueUrl(queue).getQueueUrl();
	}

	private List<Message> receive(String queue) {
		// A visibility timeout of 0 keeps peeked messages visible, so a check such as
		// receive(requestQueue).isEmpty() hides nothing from the code under test.
		return sqs.receiveMessage(new ReceiveMessageRequest(url(queue)).withMaxNumberOfMessages(10).withVisibilityTimeout(0)).getMessages();
	}

	private void requestWork(String handler) throws Exception {
		// The request names the handler and its reply queue. The manager sends the START package
		// for the chosen job there.
		sqs.sendMessage(url(requestQueue), MAPPER.writeValueAsString(new JobRequest(new JobHandlerId(handler), handler + "-queue")));
	}

	private JobPackage nextPackage(String handler) throws Exception {
		// get(0) throws if nothing was sent to the handler, so a missing package fails the test at
		// this point. The message is deleted at once, so the next call sees only newer packages.
		Message message = sqs.receiveMessage(new ReceiveMessageRequest(url(handler + "-queue"))).getMessages().get(0);
		sqs.deleteMessage(url(handler + "-queue"), message.getReceiptHandle());
		return MAPPER.readValue(message.getBody(), JobPackage.class);
	}

	/**
	 * Asks for work as the handler and returns the package it is sent.
	 */
	private JobPackage handOut(String handler) throws Exception {
		requestWork(handler);
		// Run directly, so the request sent just before is handled and the package is on the
		// handler's queue before nextPackage reads it.
		schedules.distributeJobs();
		return nextPackage(handler);
	}

	private void report(UUID jobId, ReportType type, String handler) throws Exception {
		sqs.sendMessage(url(statusQueue), MAPPER.writeValueAsString(new JobStatusReport(jobId, type, type + " report",
				new JobMetrics(Map.of("progress", 0.5)), new JobHandlerId(handler), "s3://out/result", handler + "-queue")));
		// Polled directly, so the report has been handled when this method returns.
		statusListener.poll();
	}

	/**
	 * Reads through JobManager rather than through the persistence adapter used by the inherited
	 * statusOf(JobSubmission).
	 */
	private StatusCode statusOf(Job job) throws Exception {
		return jobManager.findJob(job.getId()).getStatus().getStatusCode();
	}

	private Job create(String name, JobPriority priority) throws Exception {
		return jobManager.createJob(new JobSubmission(name, "tag", "user", priority), "{\"job\":\"" + name + "\"}");
	}

	private BatchSubmission batch(String name, Batch.FailureStrategy strategy, JobSubmission... jobs) throws Exception {
		Map<String, JobSubmission> byKey = new LinkedHashMap<>();
		for (JobSubmission job : jobs) {
			// Each job is keyed by its batch job id, and LinkedHashMap keeps submission order. The
			// second map gives every key the definition "{}".
			byKey.put(job.getBatchJobId(), job);
		}
		return new BatchSubmission(name, "description", "tag", strategy, byKey,
				byKey.keySet().stream().collect(Collectors.toMap(key -> key, key -> "{}")));
	}

	private static JobSubmission batchJob(String key, Job.FailureStrategy strategy, JobSubmission... dependencies) throws Exception {
		// The key serves as both the job name and the batch job id; a null strategy is passed
		// through as given.
		JobSubmission job = new JobSubmission(key, "tag", "user", JobPriority.MEDIUM, key, strategy);
		// Set.of throws on a repeated dependency, and with no dependencies the set is empty.
		job.setDependencies(Set.of(dependencies).stream().map(JobSubmission::getId).collect(Collectors.toSet()));
		return job;
	}

	// 1
	@Test
	void submittedJobWaitsWithItsDefinitionStored() throws Exception {
		// A LOW job goes straight to WAITING, and its definition text can be read back from S3 at
		// the link the created job carries.
		Job job = create("submitted", JobPriority.LOW);
		assertEquals(StatusCode.WAITING, statusOf(job));
		S3DataPointer definition = (S3DataPointer) job.getDefinitionLink().getLink();
		assertEquals("{\"job\":\"submitted\"}", s3.getObjectAsString(definition.getBucket(), definition.getKey()));
	}

	// 2, 10
	@Test
	void batchDependentStaysOnHoldUntilItsDependencyCompletes() throws Exception {
		JobSubmission prepare = batchJob("prepare", null);
		prepare.setRequiredOutputFoldersForDependentJobs(Set.of("/cohort/"));
		JobSubmission analyse = batchJob("analyse", null, prepare);
		Batch batch = jobManager.createBatch(batch("study", Batch.FailureStrategy.CONTINUE, prepare, analyse));
		// analyse depends on prepare, so it waits ON_HOLD. The batch is WAITING because nothing
		// has started yet.
		assertEquals(StatusCode.ON_HOLD, jobManager.findJob(analyse.getId()).getStatus().getStatusCode());
		assertEquals(Batch.Status.WAITING, jobManager.findBatch(batch.getId()).getStatus());

		// prepare is the only runnable job, so the single request gets it. Its package lists the
		// folders declared for dependents and the batch's temp output folder.
		JobPackage start = handOut("h1");
		assertEquals(prepare.getId(), start.getJobId());
		assertEquals("prepare", start.getJobOutput().getBatchJobId());
		assertEquals(List.of("/cohort/"), start.getJobOutput().getRequiredTempOutputFolders());
		assertEquals(batchTempOutputManager.getTempOutputFolderForBatch(batch.getId()), start.getJobOutput().getTempS3Url());
		assertEquals(Batch.Status.RUNNING, jobManager.findBatch(batch.getId()).getStatus());

		// prepare's COMPLETED report releases its dependent from ON_HOLD to WAITING.
		report(prepare.getId(), ReportType.COMPLETED, "h1");
		assertEquals(StatusCode.WAITING, jobManager.findJob(analyse.getId()).getStatus().getStatusCode());
	}

	// 10
	@Test
	void failureInAFailFastBatchCancelsTheRest() throws Exception {
		JobSubmission first = batchJob("first", null);
		JobSubmission second = batchJob("second", null, first);
		Batch batch = jobManager.createBatch(batch("fragile", Batch.FailureStrategy.FAIL_FAST, first, second));
		handOut("h1");
		// Under FAIL_FAST, first's failure cancels second, which never ran. With every job now
		// final, the batch is DONE.
		report(first.getId(), ReportType.FAILED, "h1");
		assertEquals(StatusCode.FAILED, jobManager.findJob(first.getId()).getStatus().getStatusCode());
		assertEquals(StatusCode.CANCELLED, jobManager.findJob(second.getId()).getStatus().getStatusCode());
		assertEquals(Batch.Status.DONE, jobManager.findBatch(batch.getId()).getStatus());
	}

	// 3
	@Test
	void lookupsFindJobsWithTheirExecutionAndNothingForUnknownIds() throws Exception {
		Job job = create("looked up", JobPriority.MEDIUM);
		assertEquals(job, jobManager.findJob(job.getId()));
		// Before hand-out there is no execution. Afterwards the execution records handler h1 and a
		// start time.
		assertNull(jobManager.findJobAndExecution(job.getId()).getExecution());
		handOut("h1");
		JobWithExecution running = jobManager.findJobAndExecution(job.getId());
		assertEquals(new JobHandlerId("h1"), running.getExecution().getHandlerId());
		assertNotNull(running.getExecution().getStartTime());
		// Unknown ids give null rather than an exception, for jobs and batches alike.
		assertNull(jobManager.findJob(UUID.randomUUID()));
		assertNull(jobManager.findJobAndExecution(UUID.randomUUID()));
		assertNull(jobManager.findBatch(UUID.randomUUID()));
	}

	// 4
	@Test
	void searchFiltersJobsByExpressions() throws Exception {
		create("nightly export", JobPriority.LOW);
		Job high = create("hourly export", JobPriority.HIGH);
		create("nightly import", JobPriority.HIGH);
		// Of the three jobs only "hourly export" passes: "nightly export" is LOW and "nightly
		// import" lacks "export". All three share the user "user", so that filter removes none of
		// them.
		List<JobWithExecution> found = jobManager.searchJobAndExecution(new JobQueryExpressions()
				.setNameExpression(ValueExpressionParser.tryParse("contains(export)"))
				.setPriorityExpression(ValueExpressionParser.tryParse("in(HIGH,ASAP)"))
				.setSubmitUserIdExpression(ValueExpressionParser.tryParse("user")));
		assertEquals(List.of(high.getId()), found.stream().map(j -> j.getJob().getId()).collect(Collectors.toList()));
	}

	// 5
	@Test
	void searchFiltersBatches() throws Exception {
		Batch wanted = jobManager.createBatch(batch("yearly audit", Batch.FailureStrategy.CONTINUE, batchJob("a", null)));
		jobManager.createBatch(batch("yearly review", Batch.FailureStrategy.CONTINUE, batchJob("b", null)));
		// Both batches are WAITING, so only the name filter separates them.
		List<Batch> found = jobManager.searchBatches(new BatchQueryExpressions()
				.setNameExpression(ValueExpressionParser.tryParse("contains(audit)"))
				.setStatusExpression(ValueExpressionParser.tryParse("WAITING")));
		assertEquals(List.of(wanted.getId()), found.stream().map(Batch::getId).collect(Collectors.toList()));
	}

	// 6
	@Test
	void priorityChangesOnlyWhileTheJobWaits() throws Exception {
		Job job = create("reprioritised", JobPriority.LOW);
		// While the job is WAITING, the change applies and records the modifying user. After
		// hand-out the job is RUNNING, and asking for LOW leaves ASAP in place.
		JobWithExecution changed = jobManager.modifyPriority(job.getId(), JobPriority.ASAP, "admin");
		assertEquals(JobPriority.ASAP, changed.getJob().getPriority());
		assertEquals("admin", changed.getJob().getModifiedByUserId());
		handOut("h1");
		assertEquals(JobPriority.ASAP, jobManager.modifyPriority(job.getId(), JobPriority.LOW, "admin").getJob().getPriority());
	}

	// 7
	@Test
	void cancellingAJobCancelsItsFailFastDependents() throws Exception {
		JobSubmission first = batchJob("first", null);
		JobSubmission dependent = batchJob("dependent", Job.FailureStrategy.FAIL_FAST, first);
		JobSubmission other = batchJob("other", null);
		// dependent is cancelled through its own FAIL_FAST strategy. other has no dependency and
		// stays WAITING. Both cancelled ids are published to the topic.
		Batch batch = jobManager.createBatch(batch("cancelled", Batch.FailureStrategy.FAIL_FAST, first, dependent, other));
		jobManager.cancelJob(first.getId(), "admin");
		assertEquals(StatusCode.CANCELLED, jobManager.findJob(first.getId()).getStatus().getStatusCode());
		assertEquals("admin", jobManager.findJob(first.getId()).getModifiedByUserId());
		assertEquals(StatusCode.CANCELLED, jobManager.findJob(dependent.getId()).getStatus().getStatusCode());
		assertEquals(StatusCode.WAITING, jobManager.findJob(other.getId()).getStatus().getStatusCode());
		assertTrue(sns.getPublished(topic).containsAll(List.of(first.getId().toString(), dependent.getId().toString())));
		assertEquals(Batch.Status.WAITING, jobManager.findBatch(batch.getId()).getStatus());
	}

	// 8
	@Test
	void cancellingABatchEndsItAndCleansItsTempOutput() throws Exception {
		Batch batch = jobManager.createBatch(batch("abandoned", Batch.FailureStrategy.CONTINUE, batchJob("a", null), batchJob("b", null)));
		// Places an object under the batch's temp folder, as a job's output would be, so the test
		// can check that cancelBatch removes it.
		S3DataPointer output = (S3DataPointer) batchTempOutputManager.getTempOutputFolderForBatch(batch.getId()).append("a/part-1");
		s3.putObject(output.getBucket(), output.getKey(), "rows");
		Batch cancelled = jobManager.cancelBatch(batch.getId(), "admin");
		assertEquals(Batch.Status.DONE, cancelled.getStatus());
		for (UUID jobId : batch.getJobs().values()) {
			assertEquals(StatusCode.CANCELLED, jobManager.findJob(jobId).getStatus().getStatusCode());
		}
		assertTrue(persistence.listJobOutputFilesStartingWith(output).isEmpty());
	}

	// 9
	@Test
	void handlerGetsTheAsapJobFirstAndNothingInMaintenanceMode() throws Exception {
		// asap is created after medium, yet it is handed out first. Maintenance mode is switched
		// on straight in the settings table, and the first distribution leaves the job WAITING.
		Job medium = create("medium", JobPriority.MEDIUM);
		Job asap = create("asap", JobPriority.ASAP);
		jdbc.update("UPDATE settings SET enabled = TRUE WHERE name = 'maintenance_mode'");
		requestWork("h1");
		schedules.distributeJobs();
		assertEquals(StatusCode.WAITING, statusOf(asap));
		jdbc.update("UPDATE settings SET enabled = FALSE WHERE name = 'maintenance_mode'");

		// No new request is sent, so the request from before maintenance mode must still be
		// receivable. The last assertion shows that this run consumed it.
		schedules.distributeJobs();
		JobPackage start = nextPackage("h1");
		assertEquals(JobTask.START, start.getTask());
		assertEquals(asap.getId(), start.getJobId());
		assertEquals(asap.getDefinitionLink(), start.getDefinitionLink());
		assertEquals("user", start.getUserId());
		assertEquals(StatusCode.RUNNING, statusOf(asap));
		assertEquals(StatusCode.WAITING, statusOf(medium));
		assertTrue(receive(requestQueue).isEmpty());
	}

	// 10
	@Test
	void statusReportsRefreshOrEndTheJobAndStopAnotherHandler() throws Exception {
		Job completed = create("completed", JobPriority.HIGH);
		handOut("h1");
		// A RUNNING report from the handler that runs the job refreshes the execution's message
		// and metrics.
		report(completed.getId(), ReportType.RUNNING, "h1");
		assertEquals("RUNNING report", jobManager.findJobAndExecution(completed.getId()).getExecution().getMessage());
		assertEquals(0.5, jobManager.findJobAndExecution(completed.getId()).getExecution().getMetrics().getValues().get("progress"));

		// h2 does not run this job. Its report gets a STOP package on its own queue, taken from
		// the report's source, and its later COMPLETED report leaves the job RUNNING.
		report(completed.getId(), ReportType.RUNNING, "h2");
		JobPackage stop = nextPackage("h2");
		assertEquals(JobTask.STOP, stop.getTask());
		assertEquals(completed.getId(), stop.getJobId());
		report(completed.getId(), ReportType.COMPLETED, "h2");
		assertEquals(StatusCode.RUNNING, statusOf(completed));

		// Only h1's COMPLETED report ends the job, storing the result URL and an end time.
		report(completed.getId(), ReportType.COMPLETED, "h1");
		JobWithExecution done = jobManager.findJobAndExecution(completed.getId());
		assertEquals(StatusCode.COMPLETED, done.getJob().getStatus().getStatusCode());
		assertEquals("s3://out/result", done.getExecution().getResultUrl());
		assertNotNull(done.getExecution().getEndTime());

		Job failed = create("failed", JobPriority.HIGH);
		handOut("h1");
		report(failed.getId(), ReportType.FAILED, "h1");
		assertEquals(StatusCode.FAILED, statusOf(failed));
		assertTrue(sns.getPublished(topic).containsAll(List.of(completed.getId().toString(), failed.getId().toString())));
		// Every report was deleted after handling, so the status queue is empty.
		assertTrue(receive(statusQueue).isEmpty());
	}

	// 11
	@Test
	void silentJobIsRequeuedThenFailedPastTheMaximumRetries() throws Exception {
		Job job = create("silent", JobPriority.HIGH);
		handOut("h1");
		// Setting refresh_time three minutes back makes the execution look silent to
		// retryStuckJobs. The job is requeued with retry count 1 and its execution is removed.
		jdbc.update("UPDATE job_execution SET refresh_time = ?", System.currentTimeMillis() - Duration.ofMinutes(3).toMillis());
		schedules.retryStuckJobs();
		Job retried = jobManager.findJob(job.getId());
		assertEquals(StatusCode.WAITING, retried.getStatus().getStatusCode());
		assertEquals(1, retried.getRetryCount());
		assertTrue(retried.getManagerMessage().contains("first time"));
		assertNull(jobManager.findJobAndExecution(job.getId()).getExecution());

		// With the limit at 5 and retry_count forced to 3, the next retry is the fourth, hence
		// "4th time". The finally block restores the limit with -1 even if an assertion fails.
		jobManagerImpl.setMaxRetryCount(5);
		try {
			jdbc.update("UPDATE job SET retry_count = 3");
			handOut("h1");
			jdbc.update("UPDATE job_execution SET refresh_time = ?", System.currentTimeMillis() - Duration.ofMinutes(3).toMillis());
			schedules.retryStuckJobs();
			assertTrue(jobManager.findJob(job.getId()).getManagerMessage().contains("4th time"));
		} finally {
			jobManagerImpl.setMaxRetryCount(-1);
		}

		// With retry_count already at the default maximum, the next silent period fails the job
		// instead of requeuing it, and the execution gets an end time.
		jdbc.update("UPDATE job SET retry_count = ?", JobManagerImpl.DEFAULT_MAX_JOB_RETRY_COUNT);
		handOut("h1");
		jdbc.update("UPDATE job_execution SET refresh_time = ?", System.currentTimeMillis() - Duration.ofMinutes(3).toMillis());
		schedules.retryStuckJobs();
		JobWithExecution failed = jobManager.findJobAndExecution(job.getId());
		assertEquals(StatusCode.FAILED, failed.getJob().getStatus().getStatusCode());
		assertNotNull(failed.getExecution().getEndTime());
	}

	// 12
	@Test
	void retentionDeletesArchivesAndCleansTempOutputOfDoneBatches() throws Exception {
		// old is 400 days old and FAILED, and stale is 3 days old and still CREATED; cleanup
		// removes both. The cancelled, and so DONE, batch has its job archived and its temp output
		// deleted. The WAITING batch keeps both.
		JobSubmission old = submission("old", System.currentTimeMillis() - 400 * DAY);
		insert(old, StatusCode.FAILED);
		JobSubmission stale = insert(submission("stale", System.currentTimeMillis() - 3 * DAY), StatusCode.CREATED);
		Batch done = jobManager.createBatch(batch("done", Batch.FailureStrategy.CONTINUE, batchJob("a", null)));
		jobManager.cancelBatch(done.getId(), "admin");
		Batch waiting = jobManager.createBatch(batch("waiting", Batch.FailureStrategy.CONTINUE, batchJob("b", null)));
		S3DataPointer doneOutput = (S3DataPointer) batchTempOutputManager.getTempOutputFolderForBatch(done.getId()).append("late");
		S3DataPointer waitingOutput = (S3DataPointer) batchTempOutputManager.getTempOutputFolderForBatch(waiting.getId()).append("part");
		s3.putObject(doneOutput.getBucket(), doneOutput.getKey(), "rows");
		s3.putObject(waitingOutput.getBucket(), waitingOutput.getKey(), "rows");

		schedules.cleanup();
		assertNull(jobManager.findJob(old.getId()));
		assertNull(jobManager.findJob(stale.getId()));
		UUID doneJob = done.getJobs().get("a");
		assertEquals(JobArchiveStatus.ARCHIVED, jobManager.findJob(doneJob).getArchiveStatus());
		assertEquals(JobArchiveStatus.NOT_ARCHIVED, jobManager.findJob(waiting.getJobs().get("b")).getArchiveStatus());
		assertTrue(persistence.listJobOutputFilesStartingWith(doneOutput).isEmpty());
		assertFalse(persistence.listJobOutputFilesStartingWith(waitingOutput).isEmpty());
	}

	// 13
	@Test
	void loadFactorAndQueueCountsReachCloudWatch() throws Exception {
		create("first waiting", JobPriority.LOW);
		create("second waiting", JobPriority.LOW);
		// Two WAITING jobs give a load factor of 2.0 with unit "None", a waiting-jobs count of 2.0
		// and a recorded timer time.
		schedules.reportLoadFactor();
		MetricDatum load = cloudWatch.getLatest(namespace, JobManagerMetrics.LOADFACTOR_METRIC_NAME);
		assertEquals(2.0, load.getValue());
		assertEquals("None", load.getUnit());
		assertEquals(2.0, cloudWatch.getLatest(namespace, "jobmanager.waitingjobs").getValue());
		assertNotNull(metricService.getLastTime(JobManagerMetrics.LOADFACTOR_TIMER_METRIC_NAME));
	}

	// 16
	@Test
	void startedServiceSchedulesItsOperations() {
		// The test relies on each scheduled task's runnable text ending in "." plus the method
		// name. The failure message lists what was found.
		Set<String> scheduled = scheduledTasks.getScheduledTasks().stream()
				.map(task -> task.getTask().getRunnable().toString()).collect(Collectors.toSet());
		for (String operation : List.of("distributeJobs", "retryStuckJobs", "reportLoadFactor", "cleanup", "poll")) {
			assertTrue(scheduled.stream().anyMatch(task -> task.endsWith("." + operation)), operation + " in " + scheduled);
		}
	}
}
