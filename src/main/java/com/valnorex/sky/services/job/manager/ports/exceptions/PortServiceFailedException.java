package com.valnorex.sky.services.job.manager.ports.exceptions;

/**
 * An extension of port behavior that indicates failure of a job that was served by this port, due to a runtime exception
 * <p>
 * In all probability the outcome of this exception should be mediated by what is going on with code / libraries / OS / etc.
 * <p>
 * Operational recommendations for library-user who encounters PortServiceFailedException:
 * <ul>
 * <li>Don't retry the request, it will most likely continue to fail until the user changes some parameter
 * <li>Capture the text of this message for use in logs/Manage by exception
 * <li>Get support from the library developers
 * <li>All unit/integration tests are passing, but this is still valuable exception for users
 * 
 *
 */
public class PortServiceFailedException extends Exception {

	/**
	 * Instantiates a new port service failed exception.
	 * @param message String describing exception
	 * @param cause The cause of this exception
	 */
	public PortServiceFailedException(String message, Throwable cause) {
		// Both message and cause are required. The cause carries the runtime failure that the
		// class comment says to take to the library developers.
		super(message, cause);
	}

}
