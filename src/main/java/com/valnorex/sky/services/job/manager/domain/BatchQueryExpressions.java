/*
 * Holds the filters and paging for a batch query: one optional ValueExpression per column plus a
 * limit and an offset. They are set through chained setters and read back by getters. The id and
 * status filters accept only equality or IN expressions, while name and tag take any kind.
 */
package com.valnorex.sky.services.job.manager.domain;

public class BatchQueryExpressions {
	
	/**
	 * Defaults mean no practical cap (Integer.MAX_VALUE) and starting at the first row.
	 */
	private int limit = Integer.MAX_VALUE;
	private int offset = 0;
	private ValueExpression idExpression;
	private ValueExpression nameExpression;
	private ValueExpression statusExpression;
	private ValueExpression tagExpression;
	
	public BatchQueryExpressions setIdExpression(ValueExpression idExpression) {
		// The check runs before assignment, so a rejected expression leaves the earlier filter in
		// place.
		verifyIsEqualsOrInExpression(idExpression);
		this.idExpression=idExpression;
		return this;
	}

	public BatchQueryExpressions setNameExpression(ValueExpression nameExpression) {
		this.nameExpression=nameExpression;
		return this;
	}

	public BatchQueryExpressions setStatusExpression(ValueExpression statusExpression) {
		verifyIsEqualsOrInExpression(statusExpression);
		this.statusExpression=statusExpression;
		return this;
	}

	public BatchQueryExpressions setTagExpression(ValueExpression tagExpression) {
		this.tagExpression=tagExpression;
		return this;
	}

	public BatchQueryExpressions setLimit(int limit) {
		this.limit=limit;
		return this;
	}

	public BatchQueryExpressions setOffset(int offset) {
		this.offset=offset;
		return this;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}

	public ValueExpression getIdExpression() {
		return idExpression;
	}

	public ValueExpression getNameExpression() {
		return nameExpression;
	}
	public ValueExpression getStatusExpression() {
		return statusExpression;
	}

	public ValueExpression getTagExpression() {
		return tagExpression;
	}
	
	/**
	 * Null passes, which lets a caller clear a filter. Any type other than EqualsExpression or
	 * InExpression, such as a BetweenExpression, throws IllegalArgumentException.
	 */
	private static void verifyIsEqualsOrInExpression(ValueExpression expression) {
		if (expression != null) {
			if (!(expression instanceof EqualsExpression)
				&&!(expression instanceof InExpression)) {
	throw new IllegalArgumentException("Only IdExpression or InExpression are allowed. Got: " + expression.getClass());
			}
		}
	}



}
