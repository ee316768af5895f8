/*
 * Integration tests that drive the MariaDB-backed job persistence adapter against a live test
 * database, with S3 holding job definitions. Most tests insert their own jobs through the
 * base-class helpers, change them through the adapter and check what later reads return. Together
 * they cover conditional job and execution updates, dependency release, batch status, search
 * expressions, archiving and deletion, stale-job cleanup, statistics and sorting, field round
 * trips, and how a failed database connection is reported.
 */
package com.valnorex.sky.services.job.manager.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.valnorex.sky.services.job.manager.DatabaseTestBase;
import com.valnorex.sky.services.job.manager.GceConfigurationException;
import com.valnorex.sky.services.job.manager.JobHasNoExecution;
import com.valnorex.sky.services.job.manager.UnknownJobException;
import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.InExpression;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.JobQueueStatistics;
import com.valnorex.sky.services.job.manager.domain.JobStatus;
import com.valnorex.sky.services.job.manager.domain.JobStatus.StatusCode;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;
import com.valnorex.sky.services.job.manager.domain.ValueExpressionParser;
import com.valnorex.sky.services.job.manager.ports.DeleteArchivedJobsInfo;
import com.valnorex.sky.services.job.manager.ports.ExecutionUpdate;
import com.valnorex.sky.services.job.manager.ports.JobSearchParameters;
import com.valnorex.sky.services.job.manager.ports.JobSortParameters;
import com.valnorex.sky.services.job.manager.ports.JobUpdateOperation.JobUpdate;
import com.valnorex.sky.services.job.manager.ports.JobWithExecution;
import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidSearchSortParameters;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortConditionException;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;
import com.valnorex.sky.services.job.manager.ports.handler.JobHandlerId;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.time.Instant;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class MariaDbJobPersistenceAdapterTest extends DatabaseTestBase {

	/**
	 * One day in milliseconds (86,400,000). The last factor is a long, so the product is a long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Reads back the definition object that the adapter wrote on insert, and builds the adapter in
	 * the connection-failure test.
	 */
	@Autowired
	private AmazonS3 s3;

	@Test
	void jobUpdatesAreRefusedForAnUnexpectedStatusOrAnUnknownJob() throws Exception {
		// Stored as WAITING, so the update below, which expects RUNNING, must be refused.
		JobSubmission job = insert(submission("refused", 1000), StatusCode.WAITING);
		JobUpdate toRunning = JobUpdate.builder(job.getId()).setStatus(new JobStatus(StatusCode.RUNNING))
				.setIncreaseRetryCount(true).setExpectedStatusCodes(only(StatusCode.RUNNING)).build();
		// The mismatch between the stored WAITING and the expected RUNNING is reported as a
		// condition failure, and nothing is written.
		assertThrows(PortConditionException.class, () -> persistence.updateJob(toRunning));
		// A random id matches no row, so even an update with no expected status fails as unknown.
		assertThrows(UnknownJobException.class, () -> persistence.updateJob(
				JobUpdate.builder(UUID.randomUUID()).setPriority(JobPriority.LOW).build()));

		// The same status written again still counts as matched.
		persistence.updateJob(JobUpdate.builder(job.getId()).setStatus(new JobStatus(StatusCode.WAITING))
				.setModifyUserId("admin").setIncreaseRetryCount(true).setExpectedStatusCodes(only(StatusCode.WAITING)).build());
		// The refused update above must not raise the retry count. Only the accepted update below
		// raises it, so one is expected.
		Job updated = persistence.findJob(job.getId());
		assertEquals("admin", updated.getModifiedByUserId());
		assertEquals(1, updated.getRetryCount());
	}

	@Test
	void executionUpdatesAreRefusedForAnotherHandlerOrAMissingExecution() throws Exception {
		// The job is RUNNING but has no execution row yet.
		JobSubmission job = insert(submission("executed", 1000), StatusCode.RUNNING);
		// An execution update sent before createExecution fails with JobHasNoExecution, not with a
		// condition error.
		assertThrows(JobHasNoExecution.class, () -> persistence.updateJobExecution(
				new ExecutionUpdate(job.getId()).withMessage("m")));
		// Creating an execution needs an existing job.
		assertThrows(UnknownJobException.class, () -> persistence.createExecution(UUID.randomUUID()));

		persistence.createExecution(job.getId());
		// Sets handler h1 with no expectation, so later updates can be checked against it.
		persistence.updateJobExecution(new ExecutionUpdate(job.getId()).withHandlerId(new JobHandlerId("h1")));
		// The expected handler h2 differs from the stored h1, so the update is refused.
		assertThrows(PortConditionException.class, () -> persistence.updateJobExecution(
				new ExecutionUpdate(job.getId()).withMessage("m").expectHandlerId(new JobHandlerId("h2"))));
		// The job is RUNNING, so expecting WAITING fails in the same way.
		assertThrows(PortConditionException.class, () -> persistence.updateJobExecution(
				new ExecutionUpdate(job.getId()).withMessage("m").expectStatusCode(StatusCode.WAITING)));
		// Both expectations match the stored handler and status, so the message is written and
		// read back below.
		persistence.updateJobExecution(new ExecutionUpdate(job.getId()).withMessage("ok")
				.expectHandlerId(new JobHandlerId("h1")).expectStatusCode(StatusCode.RUNNING));
		assertEquals("ok", persistence.findJobWithExecution(job.getId()).getExecution().getMessage());
	}

	@Test
	void dependentIsReleasedOnlyWhenItsLastUnfinishedDependencyEnds() throws Exception {
		JobSubmission first = insert(submission("first", 1000), StatusCode.RUNNING);
		JobSubmission second = insert(submission("second", 1000), StatusCode.RUNNING);
		JobSubmission dependent = submission("dependent", 1000);
		dependent.setDependencies(Set.of(first.getId(), second.getId()));
		// The dependent is held while both of its dependencies are RUNNING.
		insert(dependent, StatusCode.ON_HOLD);
		// The reverse lookup from a dependency finds the job that depends on it.
		assertEquals(Set.of(dependent.getId()), persistence.findJobsDependingOnJob(first.getId()));

		setStatus(first, StatusCode.COMPLETED);
		persistence.updateJobDependingOnJob(first.getId(), StatusCode.WAITING, StatusCode.ON_HOLD);
		// The second dependency is still unfinished, so the dependent stays ON_HOLD.
		assertEquals(StatusCode.ON_HOLD, statusOf(dependent));

		setStatus(second, StatusCode.FAILED);
		persistence.updateJobDependingOnJob(second.getId(), StatusCode.WAITING, StatusCode.ON_HOLD);
		// A FAILED dependency also counts as ended. With none left unfinished, the dependent moves
		// from ON_HOLD to the given WAITING.
		assertEquals(StatusCode.WAITING, statusOf(dependent));
	}

	/**
	 * Inserts a WAITING batch of the submissions, keyed by name, and puts them in it.
	 */
	private Batch insertBatch(Batch.FailureStrategy strategy, JobSubmission... jobs) throws Exception {
		Map<String, UUID> jobIds = new HashMap<>();
		Batch batch = new Batch(UUID.randomUUID(), "batch", "description", Batch.Status.WAITING, "tag", strategy, jobIds);
		for (JobSubmission job : jobs) {
			jobIds.put(job.getName(), job.getId());
			// The batch id is set on each submission before its insert. Callers must therefore
			// call this before insert(job) for the id to be stored.
			job.setBatchId(batch.getId());
		}
		persistence.insertBatch(batch);
		return batch;
	}

	@Test
	void batchStatusFollowsItsJobs() throws Exception {
		JobSubmission a = submission("alpha", 1000);
		JobSubmission b = submission("beta", 1000);
		// Both jobs of this batch stay unstored until insertBatch has set their batch id.
		Batch batch = insertBatch(Batch.FailureStrategy.FAIL_FAST, a, b);
		insert(a, StatusCode.WAITING);
		insert(b, StatusCode.ON_HOLD);
		// One WAITING job and one ON_HOLD job: nothing has ended yet, so the batch is WAITING.
		assertEquals(Batch.Status.WAITING, persistence.updatedBatchStatus(batch.getId()));
		setStatus(a, StatusCode.COMPLETED);
		// One ended job and one open job make the batch RUNNING.
		assertEquals(Batch.Status.RUNNING, persistence.updatedBatchStatus(batch.getId()));
		setStatus(b, StatusCode.CANCELLED);
		// COMPLETED plus CANCELLED leaves no open job, so the batch is DONE.
		assertEquals(Batch.Status.DONE, persistence.updatedBatchStatus(batch.getId()));

		// The DONE read back here shows that updatedBatchStatus also stores the status it returns.
		Batch found = persistence.findBatch(batch.getId());
		assertEquals(Batch.Status.DONE, found.getStatus());
		// The name-to-id map of the batch's jobs comes back unchanged.
		assertEquals(batch.getJobs(), found.getJobs());
		assertEquals(Batch.FailureStrategy.FAIL_FAST, found.getFailureStrategy());
	}

	@Test
	void searchRendersEachExpressionWithLimitAndOffset() throws Exception {
		// Submit times 1000 to 4000 set the order in which results are expected.
		insert(submission("nightly report", 1000), StatusCode.WAITING);
		insert(submission("weekly report", 2000), StatusCode.RUNNING);
		insert(submission("monthly report", 3000), StatusCode.COMPLETED);
		insert(submission("nightly cleanup", 4000), StatusCode.WAITING);

		assertEquals(List.of("nightly report", "weekly report", "monthly report"),
				names(new JobQueryExpressions().setNameExpression(ValueExpressionParser.tryParse("contains(report)"))));
		// With two arguments, contains needs both substrings, so only "nightly report" matches.
		assertEquals(List.of("nightly report"),
				names(new JobQueryExpressions().setNameExpression(ValueExpressionParser.tryParse("contains(report,nightly)"))));
		assertEquals(List.of("weekly report", "monthly report"), names(new JobQueryExpressions()
				.setStatusExpression(ValueExpressionParser.tryParse("in(RUNNING,COMPLETED)"))));
		// betweeneq includes both ends: 2000 and 4000 match, 1000 does not.
		assertEquals(List.of("weekly report", "monthly report", "nightly cleanup"), names(new JobQueryExpressions()
				.setSubmitTimeExpression(ValueExpressionParser.tryParse("betweeneq(2000,4000)"))));
		// Of the three report jobs, offset 1 skips "nightly report" and limit 1 keeps only the
		// next one.
		assertEquals(List.of("weekly report"), names(new JobQueryExpressions()
				.setNameExpression(ValueExpressionParser.tryParse("contains(report)")).setLimit(1).setOffset(1)));
	}

	/**
	 * Keeps the adapter's result order, so the asserts above check order as well as membership.
	 */
	private List<String> names(JobQueryExpressions expressions) throws Exception {
		return persistence.searchJobAndExecution(expressions).stream().map(j -> j.getJob().getName()).collect(Collectors.toList());
	}

	@Test
	void archivingKeepsTheNewestAndDeletingOldArchivedJobsTakesTheirBatch() throws Exception {
		// Times: old 1000, sibling 5000, middle 2000, new 3000, running 500. Only the ended jobs
		// at 3000, 2000 and 1000 can be archived.
		JobSubmission old = submission("old", 1000);
		JobSubmission oldSibling = submission("sibling", 5000);
		Batch batch = insertBatch(Batch.FailureStrategy.CONTINUE, old, oldSibling);
		// The sibling depends on old and shares its batch. This is the dependency row and batch
		// counted as deleted below.
		oldSibling.setDependencies(Set.of(old.getId()));
		insert(old, StatusCode.COMPLETED);
		insert(oldSibling, StatusCode.ON_HOLD);
		insert(submission("middle", 2000), StatusCode.FAILED);
		insert(submission("new", 3000), StatusCode.CANCELLED);
		insert(submission("running", 500), StatusCode.RUNNING);

		// The ended jobs sorted newest first are 3000, 2000, 1000. Skipping the newest 2 gives
		// 1000, and skipping 3 leaves none.
		assertEquals(Instant.ofEpochMilli(1000), persistence.getTimeStampForArchivableJobAtCountThreshold(2).get());
		assertFalse(persistence.getTimeStampForArchivableJobAtCountThreshold(3).isPresent());
		// The cutoff 2001 moves old (1000) and middle (2000). The RUNNING job at 500 is older but
		// stays, because it has not ended.
		assertEquals(2, persistence.moveArchivableJobsToArchive(Instant.ofEpochMilli(2001)));
		assertEquals(2, persistence.countArchivedJobs());
		// Left unarchived: sibling, new and running.
		assertEquals(3, persistence.countNotArchivedJobs());

		// Keeps the newest archived job (middle) and deletes old, with its batch, the unarchived
		// sibling in that batch and the sibling's dependency row.
		DeleteArchivedJobsInfo deleted = persistence.deleteOldArchivedJobsFromOffset(1);
		assertEquals(1, deleted.getDeletedArchivedJobs());
		assertEquals(1, deleted.getDeletedNotArchivedJobs());
		assertEquals(1, deleted.getDeletedBatches());
		assertEquals(1, deleted.getDeletedDependencies());
		assertNull(persistence.findBatch(batch.getId()));
		assertNull(persistence.findJob(oldSibling.getId()));
		assertEquals(1, persistence.countArchivedJobs());
	}

	@Test
	void staleJobsGoWithTheirDefinitions() throws Exception {
		// Submitted three days ago and still CREATED, so it falls before the one-day cutoff below.
		// The fresh job does not.
		JobSubmission stale = insert(submission("stale", System.currentTimeMillis() - 3 * DAY), StatusCode.CREATED);
		insert(submission("fresh", System.currentTimeMillis()), StatusCode.CREATED);
		S3DataPointer definition = (S3DataPointer) persistence.findJob(stale.getId()).getDefinitionLink().getLink();
		// The insert wrote the definition to S3 as JSON holding the job name.
		assertEquals("{\"name\":\"stale\"}", s3.getObjectAsString(definition.getBucket(), definition.getKey()));

		Instant yesterday = Instant.now().minusMillis(DAY);
		assertEquals(List.of(stale.getId()), persistence.findStaleJobsInCreatedState(yesterday).stream().map(Job::getId).collect(Collectors.toList()));
		// Deletes the one stale CREATED job.
		assertEquals(1, persistence.deleteStaleJobs(yesterday, StatusCode.CREATED, false));
		assertNull(persistence.findJob(stale.getId()));
		// The definition objects under the job's pointer are gone too, not just the database row.
		assertTrue(persistence.listJobOutputFilesStartingWith(definition).isEmpty());
		assertEquals(1, persistence.countNotArchivedJobs());
	}

	@Test
	void queueStatisticsCoverThePeriodAndExecutionSortNeedsExecutionStates() throws Exception {
		long now = System.currentTimeMillis();
		JobSubmission done = insert(submission("done", now - 10_000), StatusCode.COMPLETED);
		JobSubmission failed = insert(submission("failed", now - 20_000), StatusCode.FAILED);
		insert(submission("waiting", now), StatusCode.WAITING);
		// Both ended jobs get an execution whose end time, now+1000, lies inside the window [now,
		// now+2000] used below.
		for (JobSubmission job : List.of(done, failed)) {
			persistence.createExecution(job.getId());
			persistence.updateJobExecution(new ExecutionUpdate(job.getId()).withEndTime(Instant.ofEpochMilli(now + 1000)));
		}
		JobQueueStatistics statistics = persistence.computeStatistics(now, now + 2000);
		assertEquals(1, statistics.getCountCompleted());
		assertEquals(1, statistics.getCountFailed());
		// The two submit times lie 10,000 and 20,000 ms before now and average 15,000 ms. The test
		// only checks this lower bound.
		assertTrue(statistics.getAvgTimeWaiting() >= 15_000);
		// Neither execution gets an explicit start time, only an end at now+1000. The test only
		// checks this upper bound.
		assertTrue(statistics.getAvgTimeToComplete() <= 1000);
		// A window after both end times counts nothing, so the statistics select by end time.
		assertEquals(0, persistence.computeStatistics(now + 2000, now + 3000).getCountCompleted());

		JobSearchParameters ended = new JobSearchParameters(EnumSet.of(StatusCode.COMPLETED, StatusCode.FAILED), Set.of());
		List<JobWithExecution> byStart = persistence.findJobs(ended, new JobSortParameters(JobSortParameters.Field.CREATE_TIME, false), 10);
		// With the flag false, done (submitted 10,000 ms before now) comes before failed (20,000
		// ms before).
		assertEquals(List.of(done.getId(), failed.getId()), byStart.stream().map(j -> j.getJob().getId()).collect(Collectors.toList()));
		// Empty status and priority sets apply no filter, so all three jobs count.
		assertEquals(3, persistence.countJobs(new JobSearchParameters(Set.of(), Set.of())));
		assertEquals(1, persistence.countJobs(new JobSearchParameters(Set.of(StatusCode.WAITING), Set.of(JobPriority.MEDIUM))));
		// Sorting by END_TIME is refused when the filter allows WAITING, whose jobs have no end
		// time.
		assertThrows(InvalidSearchSortParameters.class, () -> persistence.findJobs(
				new JobSearchParameters(EnumSet.of(StatusCode.WAITING), Set.of()), new JobSortParameters(JobSortParameters.Field.END_TIME, true), 10));

		// Only the one WAITING job is open; the two with executions have ended, so none is
		// running.
		assertEquals(1, persistence.findJobLoad().getWaiting());
		assertEquals(0, persistence.findJobLoad().getRunning());
	}

	@Test
	void submissionFieldsSurviveTheRoundTrip() throws Exception {
		// This id is never inserted as a job, yet the dependency is still stored and found by the
		// reverse lookup below.
		UUID dependency = UUID.randomUUID();
		JobSubmission submission = new JobSubmission("joined", "tag", "user", JobPriority.HIGH, "prepare", Job.FailureStrategy.FAIL_FAST);
		// No batch is inserted for this id; the batch id is simply stored on the job.
		submission.setBatchId(UUID.randomUUID());
		submission.setDependencies(Set.of(dependency));
		submission.setRequiredOutputFoldersForDependentJobs(Set.of("/cohort/"));
		insert(submission, StatusCode.ON_HOLD);

		Job job = persistence.findJob(submission.getId());
		// The set of required folders comes back as a list.
		assertEquals(List.of("/cohort/"), job.getRequiredTempOutputFolders());
		// The fifth constructor argument is read back as the batch job id.
		assertEquals("prepare", job.getBatchJobId());
		assertEquals(Job.FailureStrategy.FAIL_FAST, job.getFailureStrategy());
		assertEquals(submission.getBatchId(), job.getBatchId());
		assertEquals(JobPriority.HIGH, job.getPriority());
		assertEquals(Set.of(submission.getId()), persistence.findJobsDependingOnJob(dependency));
		assertEquals(1, persistence.searchJobAndExecution(new JobQueryExpressions()
				.setBatchIdExpression(new InExpression(submission.getBatchId().toString()))).size());
	}

	@Test
	void anUnreachableDatabaseIsReportedAsTemporaryOrAsAConfigurationFault() {
		// Nothing listens on port 1, and connectTimeout=1000 makes each attempt fail within about
		// a second.
		NamedParameterJdbcTemplate unreachable = new NamedParameterJdbcTemplate(
				new DriverManagerDataSource("jdbc:mariadb://localhost:1/jobmanager_test?connectTimeout=1000", "root", ""));
		MariaDbJobPersistenceAdapter adapter = new MariaDbJobPersistenceAdapter(unreachable, s3, "s3://defs/test/");
		// The adapter reports a failed connection as temporary unavailability, both on job lookups
		// and on counts.
		assertThrows(PortTemporarilyUnavailableException.class, () -> adapter.findJob(UUID.randomUUID()));
		assertThrows(PortTemporarilyUnavailableException.class, () -> adapter.countArchivedJobs());
		// The settings adapter reports the same failure as a configuration fault instead.
		assertThrows(GceConfigurationException.class, () -> new MariaDbSettingsAdapter(unreachable).isInMaintenanceMode());
	}
}
