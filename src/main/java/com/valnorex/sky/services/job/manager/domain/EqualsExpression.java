/*
 * Produces an equality condition that binds one value to a generated parameter, for example
 * "status=:p1" with p1 bound to the value.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.function.Supplier;

public class EqualsExpression extends ValueExpression {
	
	private final String value;

	public EqualsExpression(String value) {
		this.value = value;
	}
	
	@Override
	public WhereClausePart createClause(String columnName, Supplier<String> parameterNameGenerator) {
		String parameterName = parameterNameGenerator.get();
		return new WhereClausePart().setSQL(columnName + "=:"+ parameterName)
				.appendParameter(parameterName, value);
	}

	
	public String getValue() {
		return value;
	}

}
