/*
 * Mutable holder for optional filter expressions, one per job field, plus paging values limit and
 * offset, with setters returning this so calls can be chained. Several setters check the kind of
 * expression allowed for their field and throw IllegalArgumentException before assigning, so a
 * rejected call leaves the previous value in place. Every setter accepts null, and the getters
 * return exactly what was last set.
 */
package com.valnorex.sky.services.job.manager.domain;

public class JobQueryExpressions {

	/** Limit on the number of job details objects to return. */
	private int limit = Integer.MAX_VALUE;
	
	/** Offset at which to start returning the retrieved data. */
	private int offset = 0;
	
	/**
	 * Each expression field stays null until its setter is called.
	 */
	private ValueExpression idExpression;
	private ValueExpression nameExpression;
	private ValueExpression statusExpression;
	private ValueExpression priorityExpression;
	private ValueExpression tagExpression;
	private ValueExpression submitUserNameExpression;
	private ValueExpression modifyUserNameExpression;
	private ValueExpression submitTimeExpression;
	/**
	 * Declared as EqualsExpression, so the compiler already limits this field to equality
	 * expressions and its setter needs no runtime check.
	 */
	private EqualsExpression archivedExpression;
	private ValueExpression batchIdExpression;
	private ValueExpression submitUserIdExpression;
	private ValueExpression modifyUserIdExpression;


	public JobQueryExpressions setIdExpression(ValueExpression idExpression) {
		// Only equality and membership expressions are accepted for ids; null passes the check and
		// clears the filter.
		verifyIsEqualsOrInExpression(idExpression);
		this.idExpression = idExpression;
		return this;
	}

	public JobQueryExpressions setBatchIdExpression(ValueExpression batchIdExpression) {
		verifyIsEqualsOrInExpression(batchIdExpression);
		this.batchIdExpression = batchIdExpression;
		return this;
	}
	
	/**
	 * Name and tag setters check nothing and accept any ValueExpression subclass.
	 */
	public JobQueryExpressions setNameExpression(ValueExpression nameExpression) {
		this.nameExpression = nameExpression;
		return this;
	}
	
	public JobQueryExpressions setStatusExpression(ValueExpression statusExpression) {
		verifyIsEqualsOrInExpression(statusExpression);
		this.statusExpression = statusExpression;
		return this;
	}
	
	public JobQueryExpressions setPriorityExpression(ValueExpression priorityExpression) {
		verifyIsEqualsOrInExpression(priorityExpression);
		this.priorityExpression = priorityExpression;
		return this;
	}
	
	public JobQueryExpressions setTagExpression(ValueExpression tagExpression) {
		this.tagExpression = tagExpression;
		return this;
	}
	
	public JobQueryExpressions setSubmitUserName(ValueExpression submitUserNameExpression) {
		// Rejects only ContainsExpression and its subclasses; every other kind, and null, is
		// accepted.
		if (submitUserNameExpression instanceof ContainsExpression) {
			throw new IllegalArgumentException("Illegal expression for submit user name");
		}
		this.submitUserNameExpression = submitUserNameExpression;
		return this;
	}
	
	public JobQueryExpressions setModifyUserNameExpression(ValueExpression modifyUserNameExpression) {
		if (modifyUserNameExpression instanceof ContainsExpression) {
			throw new IllegalArgumentException("Illegal expression for modified user name");
		}
		this.modifyUserNameExpression = modifyUserNameExpression;
		return this;
	}


	/**
	 * Submit and modify user ids get the same equals-or-in check as job ids, unlike the user-name
	 * setters above.
	 */
	public JobQueryExpressions setSubmitUserIdExpression(ValueExpression submitUserIdExpression) {
		verifyIsEqualsOrInExpression(submitUserIdExpression);
		this.submitUserIdExpression = submitUserIdExpression;
		return this;
	}


	public JobQueryExpressions setModifyUserIdExpression(ValueExpression modifyUserIdExpression) {
		verifyIsEqualsOrInExpression(modifyUserIdExpression);
		this.modifyUserIdExpression = modifyUserIdExpression;
		return this;
	}


	public JobQueryExpressions setSubmitTimeExpression(ValueExpression submitTimeExpression) {
		// Submit time also accepts range-style expressions, so for example a LessThanExpression on
		// the submit time is accepted here but would be rejected by setIdExpression.
		verifyIsEqualsInLtGtBetweenExpression(submitTimeExpression);
		this.submitTimeExpression = submitTimeExpression;
		return this;
	}
	
	public JobQueryExpressions setArchivedExpressions(EqualsExpression archivedExpression) {
		this.archivedExpression = archivedExpression;
		return this;
	}


	/**
	 * Neither limit nor offset is range checked, so negative values are stored as given; the limit
	 * defaults to Integer.MAX_VALUE and the offset to 0.
	 */
	public JobQueryExpressions setLimit(int limit) {
		this.limit = limit;
		return this;
	}


	public JobQueryExpressions setOffset(int offset) {
		this.offset = offset;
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

	public ValueExpression getBatchIdExpression() {
		return batchIdExpression;
	}

	public ValueExpression getNameExpression() {
		return nameExpression;
	}

	public ValueExpression getStatusExpression() {
		return statusExpression;
	}

	public ValueExpression getPriorityExpression() {
		return priorityExpression;
	}

	public ValueExpression getTagExpression() {
		return tagExpression;
	}

	public ValueExpression getSubmitUserNameExpression() {
		return submitUserNameExpression;
	}

	public ValueExpression getModifyUserNameExpression() {
		return modifyUserNameExpression;
	}

	public ValueExpression getSubmitTimeExpression() {
		return submitTimeExpression;
	}
	
	public EqualsExpression getArchivedExpression() {
		return archivedExpression;
	}

	public ValueExpression getSubmitUserIdExpression() {
		return submitUserIdExpression;
	}


	public ValueExpression getModifyUserIdExpression() {
		return modifyUserIdExpression;
	}
	
	
	//-------------------------------------------------------------------------
	// HELPERS
	//-------------------------------------------------------------------------

	private static void verifyIsEqualsOrInExpression(ValueExpression expression) {
		// Uses instanceof, so subclasses of the allowed types also pass; any other kind throws,
		// and the message includes its runtime class.
		if (expression != null && !(expression instanceof EqualsExpression) && !(expression instanceof InExpression)) {
			throw new IllegalArgumentException("Only IdExpression or InExpression are allowed. Got: " + expression.getClass());
		}
	}

	private static void verifyIsEqualsInLtGtBetweenExpression(ValueExpression expression) {
		// Accepts equality, membership, less-than, greater-than and between expressions, or null,
		// and throws for any other kind, with its runtime class in the message.
		if (expression != null && !(expression instanceof EqualsExpression) && !(expression instanceof InExpression)
				&& !(expression instanceof LessThanExpression)
				&& !(expression instanceof GreaterThanExpression)
				&& !(expression instanceof BetweenExpression)) {
			throw new IllegalArgumentException("Expexted IdExpression, InExpression, LessThanExpression, GreaterThanExpression or BetweenExpression. "
				+ "Got: " + expression.getClass());
		}
	}
	

}
