package com.valnorex.sky.services.job.manager.ports.exceptions;

/**
 * An extension of port behavior that indicating an unavoidable condition which makes it impossible to complete a requested operation.
 * such as invalid inputs where the input can't be use by any code
 * <p>
 * In all probability the outcome of this exception should be mediated by what the user requested, not by what the system is doing or can do.
 * <p>
 * Operational recommendations for library-user who encounters PortConditionException:
 * <ul>
 * <li>Don't retry the request, it will most likely continue to fail until the user changes some parameter
 * <li>Instruct the user to 1. correct the request and 2. then try again using the same mechanism they are already using why trying for help 
 * <li>Capture the text of this message for use in logs
 * <li>If something has changed in the port behavior with PortConditionException, it is generally the list of legal values, as well as port
 * functionality such as incompatible port usages that are only discoverable at run-time
 * <li> Have unit/integration tests for specific situations that the code flow is expected to handle
 * 
 *
 */

public class PortConditionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Construct a PortConditionException with the specified detail message and cause.
	 * 
	 * @param message
	 * @param cause
	 */
	public PortConditionException(String message, Throwable cause) {
		// Use when the bad input was found by a lower layer, so logs show both the user-facing
		// message and the original stack.
		super(message, cause);
	}

	/**
	 * Construct a PortConditionException with the specified message
	 * 
	 * @param message
	 */
	public PortConditionException(String message) {
		// Use when the condition is found directly and there is no underlying exception to chain.
		super(message);
	}
}
