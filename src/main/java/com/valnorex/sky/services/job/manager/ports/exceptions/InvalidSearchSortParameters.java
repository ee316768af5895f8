package com.valnorex.sky.services.job.manager.ports.exceptions;

/**
 * Thrown in response to invalid search sortField
 * or sortOrder
 *
 */
public class InvalidSearchSortParameters extends Exception {

	/**
	 * @param message The reason for this exception
	 */
	public InvalidSearchSortParameters(String message) {
		// Checked exception holding only a message; no cause is kept.
		super(message);
	}

}
