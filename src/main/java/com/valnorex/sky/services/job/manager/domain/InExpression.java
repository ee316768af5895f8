/*
 * Produces a "column IN (...)" condition with one generated parameter per value.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

public class InExpression extends ValueExpression {
	
	private final Set<String> values;
	
	public InExpression(String value) {
		// Splits on commas without trimming, so "a, b" yields "a" and " b". Duplicates collapse in
		// the set.
		this(new HashSet<String>(Arrays.asList(value.split(","))));
	}

	public InExpression(Set<String> values) {
		// Keeps the given set itself rather than a copy.
		this.values = values;
	}

	@Override
	public WhereClausePart createClause(String columnName, Supplier<String> parameterNameGenerator) {
		WhereClausePart whereClause = new WhereClausePart();
		StringBuilder stringBuilder = new StringBuilder(columnName);
		stringBuilder.append(" IN (");
		boolean first = true;
		for (String value : values) {
			if (first) {
				first=false;
			} else {
				stringBuilder.append(",");
			}
			// Values {x, y} with names p1 and p2 give "col IN (:p1,:p2)"; the first flag keeps a
			// comma off the front.
			String parameterName = parameterNameGenerator.get();
			stringBuilder.append(":").append(parameterName);
			whereClause.appendParameter(parameterName, value);
		}
		stringBuilder.append(")");
		whereClause.setSQL(stringBuilder.toString());
		return whereClause ;
	}

	public Set<String> getValues() {
		return values;
	}

}
