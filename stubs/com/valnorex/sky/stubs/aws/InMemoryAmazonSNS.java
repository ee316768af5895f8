/*
 * Stand-in for Amazon SNS, which this machine cannot reach: behind the SDK's AmazonSNS interface,
 * each publish is kept per topic and logged. Only the call that the service makes is implemented.
 */
package com.valnorex.sky.stubs.aws;

import com.amazonaws.services.sns.AbstractAmazonSNS;
import com.amazonaws.services.sns.model.PublishResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InMemoryAmazonSNS extends AbstractAmazonSNS {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryAmazonSNS.class);

    private final Map<String, List<String>> published = new ConcurrentHashMap<>();

    @Override
    public PublishResult publish(String topicArn, String message) {
        published.computeIfAbsent(topicArn, t -> new ArrayList<>()).add(message);
        LOGGER.info("Published on {}: {}", topicArn, message);
        return new PublishResult().withMessageId(UUID.randomUUID().toString());
    }

    /**
     * The messages published on the topic, oldest first.
     */
    public List<String> getPublished(String topicArn) {
        return new ArrayList<>(published.getOrDefault(topicArn, List.of()));
    }
}
