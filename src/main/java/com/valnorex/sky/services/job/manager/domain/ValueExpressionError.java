/*
 * Unchecked exception that carries only a message.
 */
package com.valnorex.sky.services.job.manager.domain;

public class ValueExpressionError extends RuntimeException {
	
	public ValueExpressionError(String message) {
		super(message);
	}

}
