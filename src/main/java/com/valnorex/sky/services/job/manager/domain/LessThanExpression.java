/*
 * Builds a less-than, or less-than-or-equal, SQL condition on a column, binding the compared value
 * as a named parameter.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.function.Supplier;

public class LessThanExpression extends ValueExpression {

	private final String value;
	private final boolean inclusive;
	

	public LessThanExpression(String value, boolean inclusive) {
		this.value = value;
		this.inclusive = inclusive;
	}


	/**
	 * Converts the number to its decimal text, so 1500 is bound as the string "1500".
	 */
	public LessThanExpression(long value, boolean inclusive) {
		this(Long.toString(value), inclusive);
	}

	
	@Override
	public WhereClausePart createClause(String columnName, Supplier<String> parameterNameGenerator) {
		// Draws one parameter name per clause; column "c", name "p1" and inclusive true give "c <=
		// :p1".
		String parameterName = parameterNameGenerator.get();
		String operator = inclusive ? "<=" : "<";
		return new WhereClausePart()
				.setSQL(columnName + " " + operator + " :" + parameterName)
				.appendParameter(parameterName, value);
	}
	
}
