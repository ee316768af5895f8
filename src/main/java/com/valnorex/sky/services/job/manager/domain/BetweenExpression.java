/*
 * Represents a range filter on one column as a low and a high bound, parsed from a "low,high"
 * string or given directly. It is never turned into SQL itself. expand splits it into a
 * GreaterThanExpression and a LessThanExpression, and createClause throws for any caller that
 * skips expansion.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public class BetweenExpression extends ValueExpression {
	
	private final String lowValueExclusive;
	private final String highValueExclusive;
	private final boolean inclusive;
	
	public BetweenExpression(String value, boolean inclusive) {
		this.inclusive = inclusive;
		// Splits at the first comma, so "10,20" gives low "10" and high "20", while "1,2,3" gives
		// high "2,3". The parts are not trimmed.
		int index = value.indexOf(",");
		if (index < 0) {
			throw new ValueExpressionError("Expected comma separating the low and high value");
		}
		this.lowValueExclusive = value.substring(0,index);
		this.highValueExclusive = value.substring(index+1);
		// An input such as ",20" or "10," leaves one side empty and is rejected.
		if ("".equals(this.lowValueExclusive)) {
			throw new ValueExpressionError("No low value");
		}
		if ("".equals(this.highValueExclusive)) {
			throw new ValueExpressionError("No high value");
		}
	}
	public BetweenExpression(long lowValueExclusive, long highValueExclusive, boolean inclusive) {
		this(Long.toString(lowValueExclusive), Long.toString(highValueExclusive), inclusive);
	}

	/**
	 * This form runs neither the comma check nor the emptiness check.
	 */
	public BetweenExpression(String lowValueExclusive, String highValueExclusive, boolean inclusive) {
		this.lowValueExclusive = lowValueExclusive;
		this.highValueExclusive = highValueExclusive;
		this.inclusive = inclusive;
	}
	
	@Override
	public List<ValueExpression> expand() {
		// Both bounds take the same inclusive flag.
		return Arrays.asList(new GreaterThanExpression(lowValueExclusive, inclusive),
				new LessThanExpression(highValueExclusive, inclusive)
				);
	}
	
	
	@Override
	public WhereClausePart createClause(String columnName, Supplier<String> parameterNameGenerator) {
		throw new InternalError("createClause should not be called for BetweenExpression");
	}

	
	
	
}
