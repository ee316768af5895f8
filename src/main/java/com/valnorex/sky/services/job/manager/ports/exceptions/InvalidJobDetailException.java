package com.valnorex.sky.services.job.manager.ports.exceptions;

/**
 * Thrown by JobManager in response to a user-supplied job detail being invalid
 * 
 *
 */
public class InvalidJobDetailException extends Exception {

	/**
	 * Checked exception, so every caller has to catch or declare it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new invalid job detail exception.
	 *
	 * @param message The reason for this exception
	 */
	public InvalidJobDetailException(String message) {
		// No cause is chained; the message is the only detail a caller receives.
		super( message);
	}
}
