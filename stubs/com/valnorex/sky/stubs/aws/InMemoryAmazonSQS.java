/*
 * Stand-in for Amazon SQS, which this machine cannot reach: in-process queues behind the SDK's
 * AmazonSQS interface. A queue is made on first use of its name; a received message stays hidden
 * until its visibility timeout ends, and comes back unless it is deleted. Only the calls that the
 * service and a job handler make are implemented.
 */
package com.valnorex.sky.stubs.aws;

import com.amazonaws.services.sqs.AbstractAmazonSQS;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityResult;
import com.amazonaws.services.sqs.model.DeleteMessageResult;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiptHandleIsInvalidException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class InMemoryAmazonSQS extends AbstractAmazonSQS {

    static final String QUEUE_URL_PREFIX = "https://sqs.local/queue/";
    private static final int DEFAULT_VISIBILITY_TIMEOUT_SECONDS = 30;

    private static final class StoredMessage {
        final String id = UUID.randomUUID().toString();
        final String body;
        String receiptHandle;
        long invisibleUntilMillis;

        StoredMessage(String body) {
            this.body = body;
        }
    }

    private final Map<String, List<StoredMessage>> queues = new ConcurrentHashMap<>();

    private List<StoredMessage> queue(String queueUrl) {
        List<StoredMessage> queue = queues.get(queueUrl);
        if (queue == null) {
            throw new QueueDoesNotExistException("No queue at " + queueUrl);
        }
        return queue;
    }

    @Override
    public GetQueueUrlResult getQueueUrl(String queueName) {
        String url = QUEUE_URL_PREFIX + queueName;
        queues.computeIfAbsent(url, u -> new ArrayList<>());
        return new GetQueueUrlResult().withQueueUrl(url);
    }

    @Override
    public SendMessageResult sendMessage(String queueUrl, String messageBody) {
        StoredMessage message = new StoredMessage(messageBody);
        List<StoredMessage> queue = queue(queueUrl);
        synchronized (queue) {
            queue.add(message);
        }
        return new SendMessageResult().withMessageId(message.id);
    }

    /**
     * Returns at once: the request's wait time is ignored, unlike SQS, which with a wait time set
     * waits up to that long for a message to arrive.
     */
    @Override
    public ReceiveMessageResult receiveMessage(ReceiveMessageRequest request) {
        // No bound is checked here, unlike SQS, which refuses a maximum outside 1 to 10.
        int max = request.getMaxNumberOfMessages() == null ? 1 : request.getMaxNumberOfMessages();
        int visibilitySeconds = request.getVisibilityTimeout() == null
                ? DEFAULT_VISIBILITY_TIMEOUT_SECONDS : request.getVisibilityTimeout();
        long now = System.currentTimeMillis();
        List<Message> received = new ArrayList<>();
        List<StoredMessage> queue = queue(request.getQueueUrl());
        synchronized (queue) {
            // Messages come back in the order they were sent, whereas a standard SQS queue does
            // not promise any order.
            for (StoredMessage message : queue) {
                if (received.size() == max) {
                    break;
                }
                if (message.invisibleUntilMillis <= now) {
                    message.receiptHandle = UUID.randomUUID().toString();
                    message.invisibleUntilMillis = now + visibilitySeconds * 1000L;
                    received.add(new Message().withMessageId(message.id).withBody(message.body)
                            .withReceiptHandle(message.receiptHandle));
                }
            }
        }
        return new ReceiveMessageResult().withMessages(received);
    }

    private StoredMessage byReceipt(List<StoredMessage> queue, String receiptHandle) {
        for (StoredMessage message : queue) {
            if (receiptHandle.equals(message.receiptHandle)) {
                return message;
            }
        }
        throw new ReceiptHandleIsInvalidException("Unknown receipt handle " + receiptHandle);
    }

    @Override
    public DeleteMessageResult deleteMessage(String queueUrl, String receiptHandle) {
        List<StoredMessage> queue = queue(queueUrl);
        synchronized (queue) {
            queue.remove(byReceipt(queue, receiptHandle));
        }
        return new DeleteMessageResult();
    }

    @Override
    public ChangeMessageVisibilityResult changeMessageVisibility(String queueUrl, String receiptHandle, Integer visibilityTimeout) {
        List<StoredMessage> queue = queue(queueUrl);
        synchronized (queue) {
            byReceipt(queue, receiptHandle).invisibleUntilMillis = System.currentTimeMillis() + visibilityTimeout * 1000L;
        }
        return new ChangeMessageVisibilityResult();
    }
}
