/*
 * Tells subscribers that a job's status changed by publishing the job id to the SNS topic whose
 * ARN comes from the sky.jobstatustopicarn property.
 */
package com.valnorex.sky.services.job.manager.adapters;

import com.amazonaws.services.sns.AmazonSNS;
import com.valnorex.sky.services.job.manager.ports.JobStatusChangeNotificationPort;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Publishes the id of a job whose status changed on the job status topic.
 */
@Component
public class SnsNotificationAdapter implements JobStatusChangeNotificationPort {

    private final AmazonSNS sns;
    private final String topicArn;

    public SnsNotificationAdapter(AmazonSNS sns, @Value("${sky.jobstatustopicarn}") String topicArn) {
        this.sns = sns;
        this.topicArn = topicArn;
    }

    @Override
    public void sendNotification(UUID jobId) {
        // The UUID's text is the whole message body, with no subject; a null jobId fails here with
        // a NullPointerException.
        sns.publish(topicArn, jobId.toString());
    }
}
