package com.valnorex.sky.services.job.manager.ports.exceptions;

/**
 * RuntimeException which wraps the server-thrown PortTemporarilyUnavailableException to override serialization
 * <p>
 * The exception handlers for SNS/SQS should divert (dematerialize and throw) PortTemporarilyUnavailableException, leaving the message in the queue for
 * re-trial by other (or the same) consumer
 * <p>
 * The client side exception handling should materialize (throw) regular PortTemporarilyUnavailableException back to Gateway, allowing Job-Manager to
 * handle the exception
 * <p>
 * Operational recommendations for library-user who encounters PortTemporarilyUnavailableRuntimeException:
 * <ul>
 * <li>Do retry the request, it may be successful sometime soon
 * <li>If this exception occurs continuously, then there may be a lasting problem, degradation of communications to server, backend service etc.
 * <li>Capture the text of this message for use in logs
 * <li> Have unit/integration tests for specific situations that the code flow is expected to handle
 * <p>
 * Specific code error that would cause PortTemporarilyUnavailableRuntimeException:
 * <ul>
 * <li>5xx responses that imply a hard server down
 * <li>complete failure to get a connection, especially after a long wait time
 * <li>certain database errors
 * <li>certain network errors with Amazon back-end, such as missing data, etc
 * <li>when file system mounts hang or fail
 * 
 *
 */
public class PortTemporarilyUnavailableRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message String describing exception
	 * @param cause The cause of this exception
	 */
	public PortTemporarilyUnavailableRuntimeException(String message, Throwable cause) {
		// Unchecked, so it can pass through messaging listener code that cannot declare checked
		// exceptions. Handlers unwrap the cause to get the PortTemporarilyUnavailableException
		// back and rethrow it.
		super(message, cause);
	}


}
