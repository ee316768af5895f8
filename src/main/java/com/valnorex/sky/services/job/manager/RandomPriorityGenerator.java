/*
 * Hands out LOW, MEDIUM and HIGH in a weighted random order, each at most once per instance. Each
 * call draws a priority by weight and keeps drawing until it hits one not yet handed out. The last
 * remaining one is returned without a draw, and once all three are used the result is null.
 */
package com.valnorex.sky.services.job.manager;

import com.valnorex.sky.services.job.manager.domain.JobPriority;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomPriorityGenerator {

  private static final Logger LOGGER = LoggerFactory.getLogger(RandomPriorityGenerator.class);

  /**
   * Priorities not yet returned; each successful generateAndRemove removes one, so an instance
   * yields three priorities.
   */
  private final EnumSet<JobPriority> untriedPriorities = EnumSet.of(
      JobPriority.LOW,
      JobPriority.MEDIUM,
      JobPriority.HIGH);
  private final Random random;

  /**
   * The weights act as cumulative thresholds on a draw in [0,1): up to 0.1 gives LOW, up to 0.4
   * gives MEDIUM, and above that gives HIGH. For example, a draw of 0.25 gives MEDIUM.
   */
  static final double LOW_PRIORITY_WEIGHT = 0.1d;
  public static final double MEDIUM_PRIORITY_WEIGHT = 0.3d;
  public static final double HIGH_PRIORITY_WEIGHT = 0.6d;

  /**
   * A fixed seed gives the same sequence of priorities on every run.
   */
  public RandomPriorityGenerator(long seed) {
    random = new Random(seed);
  }

  public RandomPriorityGenerator() {
    random = new Random();
  }

  public JobPriority generateAndRemove() {
    // With one priority left no draw is needed, which avoids retry loops when only LOW, at 10
    // percent odds, remains.
    if (untriedPriorities.size() == 1) {
      return getFirstUntriedPriority();
    } else {
      return getRandomUntriedPriority();
    }
  }

  private JobPriority getFirstUntriedPriority() {
    Iterator<JobPriority> priorities = untriedPriorities.iterator();
    JobPriority result = priorities.next();
    untriedPriorities.remove(result);
    return result;
  }

  private JobPriority getRandomUntriedPriority() {
    // After 1000 misses the method logs a warning and returns null even though priorities remain.
    int safeGuardLimitSoLargeItWillNeverBeReachedInPractice = 1000;
    int numTries = 0;
    do {
      JobPriority candidatePriority = getRandomPriority();
      if (untriedPriorities.contains(candidatePriority)) {
        untriedPriorities.remove(candidatePriority);
        return candidatePriority;
      } else if (untriedPriorities.isEmpty()) {
        return null;
      } else {
        // Try again
      }
      numTries++;
    } while (numTries < safeGuardLimitSoLargeItWillNeverBeReachedInPractice);

    LOGGER
        .warn(String.format(
            "An unusual amount of random numbers (%s) were generated without fulfilling criteria for finding "
                + "next random priority. Untried priorities: %s",
            numTries, untriedPriorities));
    return null;
  }

  /**
   * Does not touch the untried set, so it can be used on its own.
   */
  public JobPriority getRandomPriority() {
    double diceValue = random.nextDouble();
    if (diceValue <= LOW_PRIORITY_WEIGHT) {
      return JobPriority.LOW;
    } else if (diceValue <= LOW_PRIORITY_WEIGHT + MEDIUM_PRIORITY_WEIGHT) {
      return JobPriority.MEDIUM;
    } else {
      return JobPriority.HIGH;
    }
  }

}
