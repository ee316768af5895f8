/*
 * Checked exception with a message and optional cause, declared by distributeFirstJobInQueue in
 * ScheduledJobManagerOperations.
 */
package com.valnorex.sky.services.job.manager;

public class GceConfigurationException extends Exception {

  private static final long serialVersionUID = 1L;

  public GceConfigurationException(String message) {
    super(message);
  }

  public GceConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
