/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.valnorex.sky.services.job.manager.domain;

public class InvalidJobReferenceExpressionException extends RuntimeException {

	public InvalidJobReferenceExpressionException(String message) {
		super(message);
	}

}
