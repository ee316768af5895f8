/*
 * Stand-in for the maker's metrics library (com.valnorex.sky.metrics.exporter.aws), which is not
 * served here: remembers the CloudWatch unit of each gauge.
 */
package com.valnorex.sky.metrics.exporter.aws;

import com.amazonaws.services.cloudwatch.model.StandardUnit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class CloudWatchMetricDescriptionRegister {

  private final Map<String, StandardUnit> gaugeUnits = new ConcurrentHashMap<>();

  public void setGauge(String name, StandardUnit unit) {
    gaugeUnits.put(name, unit);
  }

  /**
   * The unit registered for the gauge, or null.
   */
  public StandardUnit getGaugeUnit(String name) {
    return gaugeUnits.get(name);
  }
}
