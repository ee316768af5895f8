package com.valnorex.sky.services.job.manager.domain;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Base type for query filters. Each subclass renders a WHERE fragment for a column and binds its
 * values as named parameters.
 */
public abstract class ValueExpression {

	/**
	 * Expands the current expression into conjunct top-lvel expressions as used in AND/OR conditions.
	 * By default the current object is returned as a one-element list. 
	 * 
	 * @return a list of expressions
	 */
	public List<ValueExpression> expand() {
		// Collections.singletonList returns an immutable list.
		return Collections.singletonList(this);
	}

	public abstract WhereClausePart createClause(String columnName, Supplier<String> parameterNameGenerator);
}
