/*
 * Reads the current job load from the metric store and turns it into a load factor for auto
 * scaling. It also reports waiting and running counts to the queue metrics port. Only the load
 * query is timed, under the timer name from JobManagerMetrics. Exceptions are caught and logged,
 * and none propagate, so the method can be called on a fixed interval.
 */
package com.valnorex.sky.services.job.manager;

import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.services.job.manager.domain.JobLoad;
import com.valnorex.sky.services.job.manager.ports.AutoScalingPort;
import com.valnorex.sky.services.job.manager.ports.JobQueueMetricsPort;
import com.valnorex.sky.services.job.manager.ports.MetricPersistencePort;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class QueueLoadMonitor {
  private static final Logger LOGGER = LoggerFactory.getLogger(QueueLoadMonitor.class);
  private static final String COMMON_ERROR_MESSAGE = "This may effect the efficiency of the "
      + "auto scaling based on this metric. The metric will be corrected automatically when "
      + "the system has received new jobs or processed more jobs from the queue.";

  private final MetricPersistencePort metricPersistence;
  private final ApplicationMetricService metricService;
  private final AutoScalingPort autoScaling;
  private final JobQueueMetricsPort jobQueueMetrics;

  /**
   * Used only in the retry warning text, so it is kept as a string.
   */
  @Value("${loadfactor.report.interval.ms}")
  private String reportIntervalMillis;

  public QueueLoadMonitor(
      MetricPersistencePort metricPersistence,
      ApplicationMetricService metricService,
      AutoScalingPort autoScaling,
      JobQueueMetricsPort jobQueueMetrics) {
    this.metricPersistence = metricPersistence;
    this.metricService = metricService;
    this.autoScaling = autoScaling;
    this.jobQueueMetrics = jobQueueMetrics;
  }

  public void evaluateAndReportLoadFactorMetric()  {
    try {
      // The nested try splits the outcomes. A temporary port failure is rethrown as IOException
      // and logged as a retryable warning by the outer catch, while any other exception is logged
      // as an error here.
      try {
        JobLoad jobLoad;
        // try-with-resources closes the timer right after findJobLoad, so the timing covers only
        // the load query and not the reporting.
        try (ApplicationMetricService.TimerMeasurement timer = metricService.recordTime(
            JobManagerMetrics.LOADFACTOR_TIMER_METRIC_NAME)) {
          jobLoad = metricPersistence.findJobLoad();
        }
        double loadFactor = jobLoad.calculateLoadFactor();
        autoScaling.reportCurrentLoad(loadFactor, new Date());
        jobQueueMetrics.reportCurrentQueueMetrics(jobLoad.getWaiting(), jobLoad.getRunning());
      } catch (PortTemporarilyUnavailableException e) {
        LOGGER.warn("findJobLoad failed temporarily");
        throw new IOException(e);
      } catch (Exception e) {
        LOGGER.error("Failed to load job load metric" + COMMON_ERROR_MESSAGE, e);
      }
    } catch (IOException e) {
      LOGGER.warn(String.format(
          "Failed to evaluate the load factor metric. "
              + "Retry will happen in %s ms. If retries succeeds, this warning does not represent"
              + " a problem", reportIntervalMillis), e);
    }
  }
}
