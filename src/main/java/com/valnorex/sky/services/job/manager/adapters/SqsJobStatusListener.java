/*
 * Runs on a fixed-delay schedule. Each run takes up to ten reports from the queue named by
 * sky.jobstatusqueue, parses each one with the mapper shared with SqsMessagingAdapter, and passes
 * it to JobStatusReceiver. Each message is handled inside its own try, so one failing report is
 * only logged and the rest of the batch still goes through.
 */
package com.valnorex.sky.services.job.manager.adapters;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.valnorex.sky.services.job.manager.ports.handler.JobStatusReceiver;
import com.valnorex.sky.services.job.manager.ports.handler.JobStatusReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Polls the status queue and hands each report to the receiver. A report is deleted only after
 * the receiver returned, so one whose handling failed comes back after its visibility timeout.
 * A class of its own, since the receiver needs the messaging adapter.
 */
@Component
public class SqsJobStatusListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqsJobStatusListener.class);
    /**
     * Ten is the largest number of messages one SQS receive call may return.
     */
    private static final int MAX_REPORTS_PER_POLL = 10;

    private final AmazonSQS sqs;
    private final JobStatusReceiver receiver;
    private final String statusQueue;
    /**
     * Seconds that a received report stays hidden from other receivers. This is how long a report
     * whose handling threw waits before it can be received again. Defaults to 30.
     */
    private final int visibilitySeconds;

    public SqsJobStatusListener(AmazonSQS sqs, JobStatusReceiver receiver,
            @Value("${sky.jobstatusqueue}") String statusQueue,
            @Value("${sky.jobstatusvisibilityseconds:30}") int visibilitySeconds) {
        this.sqs = sqs;
        this.receiver = receiver;
        this.statusQueue = statusQueue;
        this.visibilitySeconds = visibilitySeconds;
    }

    /**
     * One property sets both the first delay and the gap between the end of one run and the start
     * of the next, so one run does not overlap the next. The tests also call poll directly, to
     * handle a report at once.
     */
    @Scheduled(initialDelayString = "${jobstatus.poll.interval.ms}", fixedDelayString = "${jobstatus.poll.interval.ms}")
    public void poll() {
        // The queue URL is resolved by name on every run rather than cached.
        String queueUrl = sqs.getQueueUrl(statusQueue).getQueueUrl();
        for (Message message : sqs.receiveMessage(new ReceiveMessageRequest(queueUrl)
                .withMaxNumberOfMessages(MAX_REPORTS_PER_POLL).withVisibilityTimeout(visibilitySeconds)).getMessages()) {
            try {
                receiver.receiveJobStatus(SqsMessagingAdapter.MAPPER.readValue(message.getBody(), JobStatusReport.class));
                // This line is also inside the try. If the delete itself throws after the receiver
                // succeeded, the report is logged as failed and will be handled a second time when
                // it reappears.
                sqs.deleteMessage(queueUrl, message.getReceiptHandle());
            } catch (Exception e) {
                // Catching Exception covers malformed JSON as well as receiver errors, and the
                // loop moves on to the next message.
                LOGGER.warn("Handling of job status report failed, it will be received again: {}", message.getBody(), e);
            }
        }
    }
}
