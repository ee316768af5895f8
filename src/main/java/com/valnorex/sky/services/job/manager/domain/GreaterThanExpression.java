/*
 * Produces a lower-bound condition on one column, strict or inclusive, with the bound passed as a
 * parameter.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.function.Supplier;

public class GreaterThanExpression extends ValueExpression {

	private final String value;
	private final boolean inclusive;
	
	public GreaterThanExpression(String value, boolean inclusive) {
		this.value = value;
		this.inclusive = inclusive;
	}
	
	/**
	 * The number is bound as its decimal text.
	 */
	public GreaterThanExpression(long value, boolean inclusive) {
		this(Long.toString(value), inclusive);
	}
	
	@Override
	public WhereClausePart createClause(String columnName, Supplier<String> parameterNameGenerator) {
		String parameterName = parameterNameGenerator.get();
		// Example: column t, name p1, value "5" and inclusive true give "t >= :p1"; with inclusive
		// false the result is "t > :p1".
		String operator = inclusive ? ">=" : ">"; 
		return new WhereClausePart().setSQL(columnName + " " + operator + " :"+ parameterName)
				.appendParameter(parameterName, value);
	}

}
