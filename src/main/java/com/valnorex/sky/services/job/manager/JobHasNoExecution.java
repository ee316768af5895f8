/*
 * Checked exception that records a job id and appends it to its string form after the message.
 */
package com.valnorex.sky.services.job.manager;

import java.util.UUID;

public class JobHasNoExecution extends Exception {

  private final UUID jobId;

  public JobHasNoExecution(String message, UUID jobId) {
    super(message);
    this.jobId = jobId;
  }

  @Override
  public String toString() {
    return super.toString() + ", jobID: " + jobId;
  }

}
