/*
 * Stand-in for the maker's metrics library (com.valnorex.sky.metrics.reporting), which is not
 * served here: times named operations and keeps the last time of each.
 */
package com.valnorex.sky.metrics.reporting;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApplicationMetricService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationMetricService.class);

  private final Map<String, Duration> lastTimes = new ConcurrentHashMap<>();

  /**
   * Starts a timer that records the time elapsed under the name when it is closed.
   */
  public TimerMeasurement recordTime(String name) {
    return new TimerMeasurement(name, System.nanoTime());
  }

  public Duration getLastTime(String name) {
    return lastTimes.get(name);
  }

  public class TimerMeasurement implements AutoCloseable {
    private final String name;
    private final long startNanos;

    private TimerMeasurement(String name, long startNanos) {
      this.name = name;
      this.startNanos = startNanos;
    }

    @Override
    public void close() {
      Duration elapsed = Duration.ofNanos(System.nanoTime() - startNanos);
      lastTimes.put(name, elapsed);
      LOGGER.debug("Timer {}: {} ms", name, elapsed.toMillis());
    }
  }
}
