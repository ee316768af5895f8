/*
 * Publishes job manager gauges to CloudWatch through the AWS SDK. The load factor arrives through
 * AutoScalingPort and the waiting and running job counts through JobQueueMetricsPort. Both go
 * under the namespace taken from the sky.metricsnamespace property.
 */
package com.valnorex.sky.services.job.manager.adapters;

import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.StandardUnit;
import com.valnorex.sky.metrics.exporter.aws.CloudWatchMetricDescriptionRegister;
import com.valnorex.sky.services.job.manager.JobManagerMetrics;
import com.valnorex.sky.services.job.manager.ports.AutoScalingPort;
import com.valnorex.sky.services.job.manager.ports.JobQueueMetricsPort;

import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Puts the load factor, which auto scaling reads, and the queue counts in CloudWatch.
 */
@Component
public class CloudWatchMetricsAdapter implements AutoScalingPort, JobQueueMetricsPort {

    /**
     * Readers of the queue counts must query these exact names within the namespace.
     */
    static final String WAITING_JOBS_METRIC_NAME = "jobmanager.waitingjobs";
    static final String RUNNING_JOBS_METRIC_NAME = "jobmanager.runningjobs";

    private final AmazonCloudWatch cloudWatch;
    /**
     * Supplies the registered unit for the load factor gauge, so this adapter does not fix that
     * unit itself.
     */
    private final CloudWatchMetricDescriptionRegister metricDescriptions;
    private final String namespace;

    public CloudWatchMetricsAdapter(AmazonCloudWatch cloudWatch, CloudWatchMetricDescriptionRegister metricDescriptions,
            @Value("${sky.metricsnamespace}") String namespace) {
        this.cloudWatch = cloudWatch;
        this.metricDescriptions = metricDescriptions;
        this.namespace = namespace;
    }

    @Override
    public void reportCurrentLoad(double load, Date at) {
        // The unit is the one JobManagerMetrics registered for the gauge.
        StandardUnit unit = metricDescriptions.getGaugeUnit(JobManagerMetrics.LOADFACTOR_METRIC_NAME);
        // One datum per call, stamped with the time the caller passes in rather than the time of
        // sending.
        cloudWatch.putMetricData(new PutMetricDataRequest().withNamespace(namespace).withMetricData(new MetricDatum()
                .withMetricName(JobManagerMetrics.LOADFACTOR_METRIC_NAME).withUnit(unit).withValue(load).withTimestamp(at)));
    }

    @Override
    public void reportCurrentQueueMetrics(double waitingJobs, double runningJobs) {
        // Both counts share one timestamp and go in one request, so they always line up in time;
        // they are sent as Count even though they are passed as doubles.
        Date now = new Date();
        cloudWatch.putMetricData(new PutMetricDataRequest().withNamespace(namespace).withMetricData(
                new MetricDatum().withMetricName(WAITING_JOBS_METRIC_NAME).withUnit(StandardUnit.Count).withValue(waitingJobs).withTimestamp(now),
                new MetricDatum().withMetricName(RUNNING_JOBS_METRIC_NAME).withUnit(StandardUnit.Count).withValue(runningJobs).withTimestamp(now)));
    }
}
