/*
 * Builds a full-text boolean-mode search clause that requires every word from a comma-separated
 * list to appear in a column. Words are trimmed and filtered into a set on construction, and
 * createClause prefixes each word with + inside one MATCH ... AGAINST parameter. When any word
 * holds a hyphen or plus, that word is quoted. A LIKE condition per word is then ANDed on, built
 * through LikeSqlAndParameters, which joins the conditions with OR and collects their parameters.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class ContainsExpression  extends ValueExpression {
	

	/**
	 * Accumulates "col LIKE :p" conditions joined by OR and maps each parameter name to its raw
	 * value; the caller adds the % wildcards.
	 */
	private static class LikeSqlAndParameters {
		
		private final String columnName;
		final private StringBuilder sql = new StringBuilder();
		final private Map<String,String> parameterNameToValue = new HashMap<String,String>();
		
		public LikeSqlAndParameters(String columnName) {
			this.columnName = columnName;
		}

		public void append(String parameterName, String value) {
			if (sql.length()!=0) {
				sql.append(" OR ");
			}
			sql.append(columnName)
			.append(" LIKE :")
			.append(parameterName);
			parameterNameToValue.put(parameterName, value);
		}

		public String getSql() {
			return sql.toString();
		}

		public Map<String, String> getParameters() {
			return parameterNameToValue;
		}
		
	}
	
	
	/**
	 * Being a set, a repeated word counts once. Its iteration order is unspecified, so the order
	 * of words and LIKE parameters in the SQL may differ between runs.
	 */
	private final Set<String> values = new HashSet<String>();

	public ContainsExpression(String values) {
		
		// For " foo, ,bar" the words are foo and bar; the blank middle piece is dropped.
		for (String value: values.split(",")) { 
			value = value.trim();
			if (!"".equals(value) && isValid(value)) {
				this.values.add(value);
			}
		}			
	}
	
	private String quoteIfNecessary(String value) {
		// Turns a-b into "a-b", so the hyphen or plus sits inside a quoted phrase rather than
		// standing as a search operator.
		if (value.contains("-") || value.contains("+")) {
			return "\"" + value + "\"";
		} else {
			return value;
		}
	}
	
	/**
	 * Rejects words that contain a single quote or start with + or -. Such words are skipped
	 * without any error.
	 */
	private static boolean isValid(String value) {
		return (! value.contains("'"))
				&& (! value.startsWith("+"))
				&& (! value.startsWith("-"));
				
	}

	@Override
	public WhereClausePart createClause(String columnName, Supplier<String> parameterNameGenerator) {
		
		// Example: words foo and a-b with generated names p1, p2, p3 give MATCH(col) AGAINST (:p1
		// in boolean mode) AND (col LIKE :p2 OR col LIKE :p3). Here p1 is bound to '+foo +"a-b"',
		// and p2 and p3 to %foo% and %a-b%, in set order.
		if (hasValuesWithHyphenOrPlus()) {
			return createClauseWithMatchAgainstAndLike(columnName, parameterNameGenerator);
		} else {
		
			WhereClausePart whereClausePart = new WhereClausePart();
			String parameterName = parameterNameGenerator.get();
			whereClausePart.setSQL("MATCH("+ columnName + ") AGAINST (:" + parameterName + " in boolean mode)");
			// The whole search string is wrapped in single quotes inside the bound value.
			whereClausePart.appendParameter(parameterName, "'" + buildAgainstValue() + "'");
			return whereClausePart;
		}
	}

	private WhereClausePart createClauseWithMatchAgainstAndLike(String columnName, Supplier<String> parameterNameGenerator) {
		WhereClausePart whereClausePart = new WhereClausePart();
		// The MATCH parameter name is drawn before any LIKE name, so it takes the first generated
		// name.
		String parameterName = parameterNameGenerator.get();
		LikeSqlAndParameters likeSqlAndParameters = buildMatchingWithLike(columnName, parameterNameGenerator);
		String sql = "MATCH("+ columnName + ") AGAINST (:" + parameterName + " in boolean mode)"
				+ " AND ("
				+ likeSqlAndParameters.getSql()
				+ ")";
		whereClausePart.setSQL(sql);
		
		whereClausePart.appendParameter(parameterName, "'" + buildAgainstValue() + "'");
		likeSqlAndParameters.getParameters().forEach((likeParameterName, value)-> {
			whereClausePart.appendParameter(likeParameterName, "%" + value + "%");
		});
		return whereClausePart;
	}
	
	private LikeSqlAndParameters buildMatchingWithLike(String columnName, Supplier<String> parameterNameGenerator) {
		LikeSqlAndParameters likeSqlAndParameters = new LikeSqlAndParameters(columnName);
		for (String value : values) {
			likeSqlAndParameters.append(parameterNameGenerator.get(), value);
		}
		return likeSqlAndParameters;
	}

	private boolean hasValuesWithHyphenOrPlus() {
		return values.stream().filter(v->v.contains("-") || v.contains("+")).findFirst().isPresent();
	}

	/**
	 * Joins the words with spaces and gives each a leading +, which marks it as required. For foo
	 * and bar the result is "+foo +bar".
	 */
	private String buildAgainstValue() {
		StringBuilder stringBuilder = new StringBuilder();
		for (String value : values) {
			if (stringBuilder.length()!=0) {
				stringBuilder.append(" ");
			}
			stringBuilder.append("+").append(quoteIfNecessary(value));
		}
		return stringBuilder.toString();
	}

}
