package com.valnorex.sky.services.job.manager.ports.exceptions;

/**
 * An extension of port behavior indicating that nothing was found for a resource key supplied by library-user.
 * <p>
 * Operational recommendations for library-user who encounters PortResourceMissingException:
 * <ul>
 * <li>Don't retry the request, it will most likely continue to fail until the user changes some parameter
 * <li>Instruct the user to 1. correct the request and 2. then try again using the same mechanism they are already using why trying for help 
 * <li>Capture the text of this message for use in logs
 * <li>If something has changed in the port behavior with PortResourceMissingException, it is most likely the definition of resource-key's space
 * <li> Have unit/integration tests for specific situations that the code flow is expected to handle
 * 
 *
 */
public class PortResourceMissingException extends Exception {

	/**
	 * Instantiates a new port resource missing exception.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public PortResourceMissingException(String message, Throwable cause) {
		// The only constructor takes a cause. A lookup that simply finds nothing still has to pass
		// one; Throwable accepts null there.
		super(message, cause);
	}

}
