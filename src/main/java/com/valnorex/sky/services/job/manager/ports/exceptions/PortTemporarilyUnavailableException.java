package com.valnorex.sky.services.job.manager.ports.exceptions;

/**
 * An extension of port behavior that indicating a temporary condition which prevented/prevents successful servicing of a job.
 * <p>
 * Operational recommendations for library-user who encounters PortTemporarilyUnavailableException:
 * <ul>
 * <li>Do retry the request, it may be successful sometime soon
 * <li>If this exception occurs continuously, then there may be a lasting problem, degradation of communications to server, backend service etc.
 * <li>Capture the text of this message for use in logs
 * <li> Have unit/integration tests for specific situations that the code flow is expected to handle
 * <p>
 * Specific code error that would cause PortTemporarilyUnavailableException:
 * <ul>
 * <li>5xx responses that imply a hard server down
 * <li>complete failure to get a connection, especially after a long wait time
 * <li>certain database errors
 * <li>certain network errors with Amazon back-end, such as missing data, etc
 * <li>when file system mounts hang or fail
 * 
 *
 */

public class PortTemporarilyUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Construct a PortTemporarilyUnavailableException with the specified detail message and cause.
	 * 
	 * @param message
	 * @param cause
	 */
	public PortTemporarilyUnavailableException(String message, Throwable cause) {
		// Chain the low-level error, such as a connection, database or mount failure, so a caller
		// that retries can still log why this attempt failed.
		super(message, cause);
	}

	/**
	 * Construct a PortTemporarilyUnavailableException with the specified message
	 * 
	 * @param message
	 */
	public PortTemporarilyUnavailableException(String message) {
		// For conditions found without an exception, such as a 5xx status read from a response.
		super(message);
	}

}
