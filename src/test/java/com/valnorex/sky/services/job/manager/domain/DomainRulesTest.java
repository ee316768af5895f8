package com.valnorex.sky.services.job.manager.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.services.job.manager.RandomPriorityGenerator;
import com.valnorex.sky.services.job.manager.ports.ExecutionUpdate;
import com.valnorex.sky.services.job.manager.ports.JobUpdateOperation.JobUpdate;
import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidJobDetailException;
import com.valnorex.sky.services.job.manager.ports.handler.JobHandlerId;
import com.valnorex.sky.services.job.manager.ports.handler.JobOutput;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DomainRulesTest {

	@Test
	void jobOutputReferenceParsesAndWrites() {
		JobOutputReference reference = JobOutputReference.parse("job://prepare/cohort/").get();
		assertEquals("prepare", reference.getBatchJobId());
		assertEquals("/cohort/", reference.getOutputFolder());
		assertEquals("job://prepare/cohort/", reference.toString());
		assertEquals("job://a/b", JobOutputReference.toString("a", "b"));
		assertFalse(JobOutputReference.parse("s3://bucket/key").isPresent());
		assertThrows(InvalidJobReferenceExpressionException.class, () -> JobOutputReference.parse("job://prepare"));
	}

	@Test
	void jobOutputAndDefinitionLinkSurviveJson() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JobOutput output = new JobOutput("prepare", CloudDataPointerFactory.parse("s3://out/user/batch/"),
				List.of("/cohort/"), Job.FailureStrategy.FAIL_FAST);
		// A JobOutput survives a Jackson write and read both fully filled and with every field
		// null, so the mapping has to cope with a null pointer, list and strategy.
		assertEquals(output, mapper.readValue(mapper.writeValueAsString(output), JobOutput.class));
		JobOutput empty = new JobOutput(null, null, null, null);
		assertEquals(empty, mapper.readValue(mapper.writeValueAsString(empty), JobOutput.class));

		JobDefinitionLink link = new JobDefinitionLink(CloudDataPointerFactory.parse("s3://defs/user/job.json"));
		String json = mapper.writeValueAsString(link);
		assertEquals("{\"link\":\"s3://defs/user/job.json\"}", json);
		assertEquals(link, mapper.readValue(json, JobDefinitionLink.class));
	}

	@Test
	void seededPriorityGeneratorGivesEachPriorityOnceThenNull() {
		// With seed 42 the three draws yield LOW, MEDIUM and HIGH in some order with no repeat,
		// and the fourth draw gives null; comparing sets ignores the order of the draws.
		RandomPriorityGenerator generator = new RandomPriorityGenerator(42);
		Set<JobPriority> seen = EnumSet.noneOf(JobPriority.class);
		for (int i = 0; i < 3; i++) {
			seen.add(generator.generateAndRemove());
		}
		assertEquals(EnumSet.of(JobPriority.LOW, JobPriority.MEDIUM, JobPriority.HIGH), seen);
		assertNull(generator.generateAndRemove());
	}

	@Test
	void loadFactorIsWaitingPerRunningWithAFloorWhenNoneRuns() {
		// 6 and 3 give 6 / 3 = 2.0. With 0 in the second place, 1 gives 2.0 but 5 gives 5.0, so
		// when nothing runs the result does not fall below 2.0. 0 and 4 give 0.0.
		assertEquals(2.0, new JobLoad(6, 3, 0).calculateLoadFactor());
		assertEquals(2.0, new JobLoad(1, 0, 0).calculateLoadFactor());
		assertEquals(5.0, new JobLoad(5, 0, 0).calculateLoadFactor());
		assertEquals(0.0, new JobLoad(0, 4, 0).calculateLoadFactor());
	}

	@Test
	void updatesRefuseEmptyNullAndRepeatedValues() {
		UUID id = UUID.randomUUID();
		// ExecutionUpdate refuses a null message with IllegalArgumentException, and a second end
		// time or a second expected handler id with IllegalStateException, even when the second
		// value differs.
		assertThrows(IllegalArgumentException.class, () -> new ExecutionUpdate(id).withMessage(null));
		assertThrows(IllegalStateException.class, () -> new ExecutionUpdate(id).withEndTime(Instant.now()).withEndTime(Instant.now()));
		assertThrows(IllegalStateException.class,
				() -> new ExecutionUpdate(id).expectHandlerId(new JobHandlerId("a")).expectHandlerId(new JobHandlerId("b")));
		// A JobUpdate that only sets expected status codes, or one built for a null job id, is
		// refused at build time; one that only raises the retry count builds.
		assertThrows(IllegalArgumentException.class,
				() -> JobUpdate.builder(id).setExpectedStatusCodes(EnumSet.of(JobStatus.StatusCode.WAITING)).build());
		assertThrows(IllegalArgumentException.class, () -> JobUpdate.builder(null).setPriority(JobPriority.LOW).build());
		JobUpdate.builder(id).setIncreaseRetryCount(true).build();
	}

	@Test
	void submissionChecksNameTagAndUser() throws Exception {
		// One character over MAX_LENGTH_JOB_NAME is refused with InvalidJobDetailException, both
		// as name and as tag; an empty name or user, or a null tag, is refused with
		// IllegalArgumentException, while an empty tag is accepted.
		String tooLong = "n".repeat(JobSubmission.MAX_LENGTH_JOB_NAME + 1);
		assertThrows(InvalidJobDetailException.class, () -> new JobSubmission(tooLong, "", "user", JobPriority.LOW));
		assertThrows(InvalidJobDetailException.class, () -> new JobSubmission("name", tooLong, "user", JobPriority.LOW));
		assertThrows(IllegalArgumentException.class, () -> new JobSubmission("", "", "user", JobPriority.LOW));
		assertThrows(IllegalArgumentException.class, () -> new JobSubmission("name", null, "user", JobPriority.LOW));
		assertThrows(IllegalArgumentException.class, () -> new JobSubmission("name", "", "", JobPriority.LOW));

		// A name of exactly MAX_LENGTH_JOB_NAME characters is accepted. The same submission then
		// gains one dependency, which turns the new job's status from WAITING into ON_HOLD.
		JobSubmission submission = new JobSubmission("n".repeat(JobSubmission.MAX_LENGTH_JOB_NAME), "", "user", JobPriority.LOW);
		JobDefinitionLink link = new JobDefinitionLink(CloudDataPointerFactory.parse("s3://defs/job.json"));
		assertEquals(JobStatus.StatusCode.WAITING, JobBuilder.newJobFromSubmission(submission, link).getStatus().getStatusCode());
		submission.setDependencies(Set.of(UUID.randomUUID()));
		assertEquals(JobStatus.StatusCode.ON_HOLD, JobBuilder.newJobFromSubmission(submission, link).getStatus().getStatusCode());
	}
}
