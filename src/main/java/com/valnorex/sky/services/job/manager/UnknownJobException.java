package com.valnorex.sky.services.job.manager;

/**
 * Checked, so every caller has to handle a job id that names no job.
 */
public class UnknownJobException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnknownJobException(String message) {
    super(message);
  }
}
