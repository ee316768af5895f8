package com.valnorex.sky.services.job.manager;

import com.valnorex.sky.services.job.manager.adapters.MariaDbJobPersistenceAdapter;
import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobStatus;
import com.valnorex.sky.services.job.manager.domain.JobStatus.StatusCode;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;
import com.valnorex.sky.services.job.manager.ports.JobUpdateOperation.JobUpdate;

import java.util.EnumSet;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Runs the started application on the test database, whose tables are emptied before each test.
 */
@SpringBootTest(classes = JobManagerApplication.class)
@ActiveProfiles("test")
public abstract class DatabaseTestBase {

	@Autowired
	protected JdbcTemplate jdbc;

	@Autowired
	protected MariaDbJobPersistenceAdapter persistence;

	/**
	 * TRUNCATE rather than DELETE: after an unclean database restart, InnoDB can hand new rows full-text
	 * document ids that it still lists as deleted, and MATCH ... AGAINST then misses them.
	 */
	@BeforeEach
	void emptyTables() {
		for (String table : new String[] {"job", "job_execution", "job_dependency", "batch"}) {
			jdbc.update("TRUNCATE TABLE " + table);
		}
		jdbc.update("UPDATE settings SET enabled = FALSE");
	}

	protected JobSubmission submission(String name, long createTime) throws Exception {
		JobSubmission submission = new JobSubmission(name, "tag", "user", JobPriority.MEDIUM);
		submission.setCreateTime(createTime);
		return submission;
	}

	/**
	 * Inserts the submission and moves it from CREATED to the status.
	 */
	protected JobSubmission insert(JobSubmission submission, StatusCode status) throws Exception {
		persistence.insertJob(submission, "{\"name\":\"" + submission.getName() + "\"}");
		if (status != StatusCode.CREATED) {
			setStatus(submission, status);
		}
		return submission;
	}

	protected void setStatus(JobSubmission submission, StatusCode status) throws Exception {
		persistence.updateJob(JobUpdate.builder(submission.getId())
				.setStatus(new JobStatus(status)).build());
	}

	protected StatusCode statusOf(JobSubmission submission) throws Exception {
		return persistence.findJob(submission.getId()).getStatus().getStatusCode();
	}

	protected static EnumSet<StatusCode> only(StatusCode status) {
		return EnumSet.of(status);
	}
}
