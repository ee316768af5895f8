/*
 * Registers the load factor gauge, with no unit, in the CloudWatch metric description register
 * once the bean is built. It also holds the metric names that QueueLoadMonitor reports under.
 */
package com.valnorex.sky.services.job.manager;

import com.amazonaws.services.cloudwatch.model.StandardUnit;
import com.valnorex.sky.metrics.exporter.aws.CloudWatchMetricDescriptionRegister;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobManagerMetrics {

  public static final String LOADFACTOR_METRIC_NAME = "jobmanager.loadfactor";
  /**
   * Package-private name of the timer that QueueLoadMonitor wraps around its job load query.
   */
  static final String LOADFACTOR_TIMER_METRIC_NAME = "jobmanager.emitLoadfactor";

  @Autowired
  private CloudWatchMetricDescriptionRegister metricDescriptions;

  @PostConstruct
  private void registerCloudWatchMetricDescriptions() {
    metricDescriptions
        .setGauge(LOADFACTOR_METRIC_NAME, StandardUnit.None);
  }
}
