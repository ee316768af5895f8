/*
 * Stand-in for Amazon CloudWatch, which this machine cannot reach: behind the SDK's
 * AmazonCloudWatch interface, the latest datum of each metric is kept and logged. Only the call
 * that the service makes is implemented.
 */
package com.valnorex.sky.stubs.aws;

import com.amazonaws.services.cloudwatch.AbstractAmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.PutMetricDataResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InMemoryAmazonCloudWatch extends AbstractAmazonCloudWatch {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryAmazonCloudWatch.class);

    private final Map<String, MetricDatum> latest = new ConcurrentHashMap<>();

    @Override
    public PutMetricDataResult putMetricData(PutMetricDataRequest request) {
        for (MetricDatum datum : request.getMetricData()) {
            latest.put(request.getNamespace() + "/" + datum.getMetricName(), datum);
            LOGGER.info("Metric {}/{} = {} {}", request.getNamespace(), datum.getMetricName(), datum.getValue(), datum.getUnit());
        }
        return new PutMetricDataResult();
    }

    /**
     * The latest datum put for the metric in the namespace, or null.
     */
    public MetricDatum getLatest(String namespace, String metricName) {
        return latest.get(namespace + "/" + metricName);
    }
}
