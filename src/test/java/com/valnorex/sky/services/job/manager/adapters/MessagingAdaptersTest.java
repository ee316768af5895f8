/*
 * Drives the SQS messaging adapter, the job status listener and the CloudWatch metrics adapter
 * against the in-memory SQS and CloudWatch classes, checking what lands on or leaves a queue and
 * which datum is stored. The SQS client and the adapter over its "job-requests" queue are fields,
 * and JUnit 5 makes a new test instance per method, so every test starts with empty queues. The
 * two helpers go straight to the SQS client by queue name. A test can therefore seed a queue
 * before the code under test reads it, and inspect a queue after that code wrote to it.
 */
package com.valnorex.sky.services.job.manager.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.StandardUnit;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.metrics.exporter.aws.CloudWatchMetricDescriptionRegister;
import com.valnorex.sky.services.job.manager.JobManagerMetrics;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.domain.JobDefinitionLink;
import com.valnorex.sky.services.job.manager.ports.handler.JobHandlerId;
import com.valnorex.sky.services.job.manager.ports.handler.JobOutput;
import com.valnorex.sky.services.job.manager.ports.handler.JobPackage;
import com.valnorex.sky.services.job.manager.ports.handler.JobStatusReport;
import com.valnorex.sky.services.job.manager.ports.handler.JobTask;
import com.valnorex.sky.services.job.manager.ports.handler.ReportType;
import com.valnorex.sky.services.job.manager.ports.handler.ReservedJobRequest;
import com.valnorex.sky.stubs.aws.InMemoryAmazonCloudWatch;
import com.valnorex.sky.stubs.aws.InMemoryAmazonSQS;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessagingAdaptersTest {

    private final AmazonSQS sqs = new InMemoryAmazonSQS();
    private final SqsMessagingAdapter messaging = new SqsMessagingAdapter(sqs, "job-requests", 30);

    /**
     * Looks the queue up by name before sending; with the in-memory SQS this lookup also creates
     * the queue, so no setup step is needed.
     */
    private void send(String queue, String body) {
        sqs.sendMessage(sqs.getQueueUrl(queue).getQueueUrl(), body);
    }

    /**
     * Peeks at up to 10 messages with a visibility timeout of 0, so the read hides nothing: a
     * message counted here can still be received right after by the code under test, which the
     * status test relies on between its two polls.
     */
    private List<Message> receive(String queue) {
        return sqs.receiveMessage(new ReceiveMessageRequest(sqs.getQueueUrl(queue).getQueueUrl()).withMaxNumberOfMessages(10).withVisibilityTimeout(0)).getMessages();
    }

    @Test
    void reservedRequestIsHiddenUntilAbandonedOrClosedAndGoneOnceTaken() {
        send("job-requests", "{\"handlerId\":\"handler-1\",\"destination\":\"handler-1-queue\"}");

        // The body's handlerId and destination fields come back through getJobRequest; while this
        // reservation is open the message stays hidden, so a second reserve finds nothing and
        // returns null.
        ReservedJobRequest first = messaging.reserveJobRequest();
        assertEquals(new JobHandlerId("handler-1"), first.getJobRequest().getHandlerId());
        assertEquals("handler-1-queue", first.getJobRequest().getDestination());
        assertNull(messaging.reserveJobRequest());
        // Abandoning hands the request back, so the next reserve gets it again.
        first.abandon();

        // Closing a reservation without taking it also hands the request back, which is why a
        // third reserve still finds it.
        try (ReservedJobRequest second = messaging.reserveJobRequest()) {
            assertNotNull(second);
        }
        ReservedJobRequest third = messaging.reserveJobRequest();
        // Taking before closing removes the request for good: after the close there is nothing
        // left to reserve.
        third.take();
        third.close();
        assertNull(messaging.reserveJobRequest());
    }

    @Test
    void packageReachesTheNamedQueueAsJson() throws Exception {
        JobDefinitionLink link = new JobDefinitionLink(CloudDataPointerFactory.parse("s3://defs/user/job.json"));
        JobOutput output = new JobOutput("prepare", CloudDataPointerFactory.parse("s3://out/user/batch/"), List.of("/cohort/"), Job.FailureStrategy.FAIL_FAST);
        JobPackage sent = new JobPackage(UUID.randomUUID(), JobTask.START, link, "tag", output, "user");
        // Sends to a queue name, not a URL; the package is read back with a plain ObjectMapper, so
        // the check covers both the adapter's JSON output and the domain classes' JSON mapping.
        messaging.convertAndSend("handler-1-queue", sent);

        List<Message> messages = receive("handler-1-queue");
        assertEquals(1, messages.size());
        JobPackage received = new ObjectMapper().readValue(messages.get(0).getBody(), JobPackage.class);
        assertEquals(sent.getJobId(), received.getJobId());
        assertEquals(JobTask.START, received.getTask());
        assertEquals(link, received.getDefinitionLink());
        assertEquals(output, received.getJobOutput());
        assertEquals("user", received.getUserId());
    }

    @Test
    void reportIsDeletedOnlyAfterItWasHandled() {
        UUID jobId = UUID.randomUUID();
        // The report is seeded as raw JSON with every field a handler sends, including a metrics
        // map whose integer 12 is expected back as 12.0.
        send("job-status", "{\"jobId\":\"" + jobId + "\",\"reportType\":\"COMPLETED\",\"handlerId\":\"handler-1\","
                + "\"message\":\"done\",\"metrics\":{\"rows\":12},\"resultUrl\":\"s3://out/r\",\"source\":\"handler-1-queue\"}");

        // A handler that throws must not make poll throw, since the test goes on without expecting
        // an exception; the report stays on the queue and is counted as 1 just after.
        new SqsJobStatusListener(sqs, report -> {
            throw new IllegalStateException("database down");
        }, "job-status", 0).poll();
        assertEquals(1, receive("job-status").size());

        List<JobStatusReport> handled = new ArrayList<>();
        // A handler that succeeds gets the parsed report, and only then is the message deleted,
        // leaving 0 on the queue.
        new SqsJobStatusListener(sqs, handled::add, "job-status", 0).poll();
        assertEquals(0, receive("job-status").size());
        JobStatusReport report = handled.get(0);
        assertEquals(jobId, report.getJobId());
        assertEquals(ReportType.COMPLETED, report.getReportType());
        assertEquals(new JobHandlerId("handler-1"), report.getHandlerId());
        assertEquals(12.0, report.getMetrics().getValues().get("rows"));
        assertEquals("handler-1-queue", report.getSource());
    }

    @Test
    void loadFactorAndQueueCountsArriveWithTheirUnits() {
        // Only the load factor gauge gets a registered unit (None); the waiting and running counts
        // are expected with the Count unit without any registration here.
        InMemoryAmazonCloudWatch cloudWatch = new InMemoryAmazonCloudWatch();
        CloudWatchMetricDescriptionRegister descriptions = new CloudWatchMetricDescriptionRegister();
        descriptions.setGauge(JobManagerMetrics.LOADFACTOR_METRIC_NAME, StandardUnit.None);
        CloudWatchMetricsAdapter metrics = new CloudWatchMetricsAdapter(cloudWatch, descriptions, "JobManager");

        // A fixed timestamp 1000 ms after the epoch lets the test check that the load datum
        // carries the given time; the queue counts are reported without one.
        Date at = new Date(1000);
        metrics.reportCurrentLoad(2.5, at);
        metrics.reportCurrentQueueMetrics(5, 2);

        // Data are looked up by the namespace passed to the adapter plus the metric name; units
        // are compared as text because MetricDatum keeps its unit as a string.
        MetricDatum load = cloudWatch.getLatest("JobManager", JobManagerMetrics.LOADFACTOR_METRIC_NAME);
        assertEquals(2.5, load.getValue());
        assertEquals("None", load.getUnit());
        assertEquals(at, load.getTimestamp());
        MetricDatum waiting = cloudWatch.getLatest("JobManager", CloudWatchMetricsAdapter.WAITING_JOBS_METRIC_NAME);
        // The int counts 5 and 2 arrive as the double values 5.0 and 2.0.
        assertEquals(5.0, waiting.getValue());
        assertEquals("Count", waiting.getUnit());
        assertEquals(2.0, cloudWatch.getLatest("JobManager", CloudWatchMetricsAdapter.RUNNING_JOBS_METRIC_NAME).getValue());
    }
}
