/*
 * Carries the manager's traffic over SQS in both directions. convertAndSend resolves the
 * destination queue by name and sends the payload as JSON. reserveJobRequest receives at most one
 * request, hidden for the reservation time, and wraps it in a handle. On that handle, take deletes
 * the message, abandon makes it visible at once, and close abandons it unless take or abandon
 * already ran.
 */
package com.valnorex.sky.services.job.manager.adapters;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.services.job.manager.ports.handler.JobRequest;
import com.valnorex.sky.services.job.manager.ports.handler.JobRequestReceiverPort;
import com.valnorex.sky.services.job.manager.ports.handler.MessagePort;
import com.valnorex.sky.services.job.manager.ports.handler.ReservedJobRequest;

import java.io.UncheckedIOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends job packages as JSON to the queue a handler names, and reserves job requests from the job
 * request queue: a reserved request is hidden from other managers until it is taken or abandoned,
 * or its reservation time ends.
 */
@Component
public class SqsMessagingAdapter implements MessagePort, JobRequestReceiverPort {

    /**
     * Package-visible so that SqsJobStatusListener parses status reports with this same
     * default-configured mapper.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final AmazonSQS sqs;
    private final String jobRequestQueue;
    /**
     * Visibility timeout, in seconds, given to a received job request, which is how long the
     * reservation lasts unless it is released. Defaults to 30.
     */
    private final int reservationSeconds;

    public SqsMessagingAdapter(AmazonSQS sqs,
            @Value("${sky.jobrequestqueue}") String jobRequestQueue,
            @Value("${sky.jobrequestreservationseconds:30}") int reservationSeconds) {
        this.sqs = sqs;
        this.jobRequestQueue = jobRequestQueue;
        this.reservationSeconds = reservationSeconds;
    }

    @Override
    public void convertAndSend(String destination, Object payLoad) {
        try {
            // The queue is looked up by name on every send. A serialization failure is rethrown
            // unchecked, because the port method declares no checked exception.
            sqs.sendMessage(sqs.getQueueUrl(destination).getQueueUrl(), MAPPER.writeValueAsString(payLoad));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ReservedJobRequest reserveJobRequest() {
        String queueUrl = sqs.getQueueUrl(jobRequestQueue).getQueueUrl();
        // Only one message per call, so each reservation covers exactly one request.
        List<Message> messages = sqs.receiveMessage(new ReceiveMessageRequest(queueUrl)
                .withMaxNumberOfMessages(1).withVisibilityTimeout(reservationSeconds)).getMessages();
        if (messages.isEmpty()) {
            // An empty queue is signalled by null, not an exception, so callers must check for it.
            return null;
        }
        Message message = messages.get(0);
        try {
            return new SqsReservedJobRequest(queueUrl, message.getReceiptHandle(),
                    MAPPER.readValue(message.getBody(), JobRequest.class));
        } catch (JsonProcessingException e) {
            // The unreadable message is neither deleted nor made visible again. It stays hidden
            // until its reservation time ends and then becomes receivable once more.
            throw new UncheckedIOException("Unreadable job request: " + message.getBody(), e);
        }
    }

    /**
     * Handle for one received request. It is a non-static inner class, so it uses the enclosing
     * adapter's sqs client. released records whether take or abandon has already given the message
     * up.
     */
    private class SqsReservedJobRequest implements ReservedJobRequest {
        private final String queueUrl;
        private final String receiptHandle;
        private final JobRequest jobRequest;
        private boolean released;

        SqsReservedJobRequest(String queueUrl, String receiptHandle, JobRequest jobRequest) {
            this.queueUrl = queueUrl;
            this.receiptHandle = receiptHandle;
            this.jobRequest = jobRequest;
        }

        @Override
        public JobRequest getJobRequest() {
            return jobRequest;
        }

        @Override
        public void take() {
            sqs.deleteMessage(queueUrl, receiptHandle);
            // released is set only after the delete returned. If deleteMessage throws, a later
            // close still tries to abandon the message.
            released = true;
        }

        @Override
        public void abandon() {
            // A visibility timeout of 0 makes the message receivable again at once by any manager.
            sqs.changeMessageVisibility(queueUrl, receiptHandle, 0);
            released = true;
        }

        @Override
        public void close() {
            // After take or abandon, close makes no call, so a deleted message is not touched
            // again.
            if (!released) {
                abandon();
            }
        }

        @Override
        public String toString() {
            return "SqsReservedJobRequest[" + jobRequest + "]";
        }
    }
}
