/*
 * Checks how ValueExpressionParser reads filter texts into expression objects and how each
 * expression turns into a SQL fragment with named parameters for column col, plus which expression
 * kinds the job and batch query holders accept. Parameter names come from a supplier handed to
 * createClause, so the test controls them and can compare SQL text exactly.
 */
package com.valnorex.sky.services.job.manager.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ValueExpressionTest {

	/**
	 * Counts in a one-element array because the lambda cannot assign a captured local; the
	 * returned supplier gives p1, p2 and so on, and every call of names() starts again at p1.
	 */
	private static Supplier<String> names() {
		int[] next = {0};
		return () -> "p" + (++next[0]);
	}

	/**
	 * Parses and renders with a fresh name supplier, so the first parameter of every clause is p1.
	 */
	private static WhereClausePart clause(String expression) {
		return ValueExpressionParser.tryParse(expression).createClause("col", names());
	}

	@Test
	void parserPicksTheExpressionForEachForm() {
		assertNull(ValueExpressionParser.tryParse(""));
		// Plain text becomes an equality, while text in double quotes is taken as a literal, so
		// "in(x)" is a value here and not an IN list; the comparison functions render with spaces
		// around the operator, unlike the equality.
		assertEquals("col=:p1", clause("abc").getSQL());
		assertEquals(Map.of("p1", "in(x)"), clause("\"in(x)\"").getParameters());
		assertEquals("col < :p1", clause("lt(5)").getSQL());
		assertEquals("col <= :p1", clause("lteq(5)").getSQL());
		assertEquals("col > :p1", clause("gt(5)").getSQL());
		assertEquals("col >= :p1", clause("gteq(5)").getSQL());

		WhereClausePart in = clause("in(x,y)");
		// The SQL is matched against a pattern and the values are sorted before comparing, so the
		// check does not depend on the map's iteration order.
		assertTrue(in.getSQL().matches("col IN \\(:p1,:p2\\)"));
		assertEquals(List.of("x", "y"), in.getParameters().values().stream().sorted().toList());
	}

	@Test
	void parserRefusesBrokenExpressions() {
		// An unclosed list, an unknown function name, a between with one bound and a between with
		// an empty bound are all refused with ValueExpressionError.
		assertThrows(ValueExpressionError.class, () -> ValueExpressionParser.tryParse("in(x,y"));
		assertThrows(ValueExpressionError.class, () -> ValueExpressionParser.tryParse("like(x)"));
		assertThrows(ValueExpressionError.class, () -> ValueExpressionParser.tryParse("between(1)"));
		assertThrows(ValueExpressionError.class, () -> ValueExpressionParser.tryParse("between(,2)"));
		assertThrows(ValueExpressionError.class, () -> ValueExpressionParser.tryParse("between(1,)"));
	}

	@Test
	void betweenExpandsIntoItsTwoBounds() {
		// betweeneq(1,2) expands into a lower and an upper bound; both clauses draw from one
		// supplier, so the upper one gets p2, and its value stays the text 2.
		List<ValueExpression> bounds = ValueExpressionParser.tryParse("betweeneq(1,2)").expand();
		Supplier<String> names = names();
		assertEquals("col >= :p1", bounds.get(0).createClause("col", names).getSQL());
		WhereClausePart high = bounds.get(1).createClause("col", names);
		assertEquals("col <= :p2", high.getSQL());
		assertEquals(Map.of("p2", "2"), high.getParameters());

		// between without eq gives a strict > bound. A BetweenExpression itself cannot make a
		// clause and throws InternalError, so it has to be expanded first.
		List<ValueExpression> exclusive = ValueExpressionParser.tryParse("between(1,2)").expand();
		assertEquals("col > :p1", exclusive.get(0).createClause("col", names()).getSQL());
		assertThrows(InternalError.class, () -> new BetweenExpression(1, 2, true).createClause("col", names()));
	}

	@Test
	void containsRequiresEveryTermAndChecksHyphenatedOnesWithLike() {
		// A term goes into a MySQL boolean-mode full-text match with a leading + so that it is
		// required, and is wrapped in single quotes.
		WhereClausePart plain = clause("contains(abc)");
		assertEquals("MATCH(col) AGAINST (:p1 in boolean mode)", plain.getSQL());
		assertEquals(Map.of("p1", "'+abc'"), plain.getParameters());

		// A hyphenated term is put in double quotes inside the match and is also checked with LIKE
		// %a-b%; in this input x'y and -z add nothing to the SQL or the parameters.
		WhereClausePart hyphen = clause("contains(a-b, x'y, -z)");
		assertEquals("MATCH(col) AGAINST (:p1 in boolean mode) AND (col LIKE :p2)", hyphen.getSQL());
		assertEquals(Map.of("p1", "'+\"a-b\"'", "p2", "%a-b%"), hyphen.getParameters());
	}

	@Test
	void queryExpressionsRefuseUnfitFilters() {
		// The job query holder refuses contains for id, submitting user, modifying user and submit
		// time, and between for status; submit time takes between, name takes contains, and the
		// setters chain.
		ValueExpression contains = new ContainsExpression("a");
		ValueExpression between = new BetweenExpression(1, 2, false);
		JobQueryExpressions jobs = new JobQueryExpressions();
		assertThrows(IllegalArgumentException.class, () -> jobs.setIdExpression(contains));
		assertThrows(IllegalArgumentException.class, () -> jobs.setStatusExpression(between));
		assertThrows(IllegalArgumentException.class, () -> jobs.setSubmitUserName(contains));
		assertThrows(IllegalArgumentException.class, () -> jobs.setModifyUserNameExpression(contains));
		assertThrows(IllegalArgumentException.class, () -> jobs.setSubmitTimeExpression(contains));
		jobs.setSubmitTimeExpression(between).setNameExpression(contains);
		assertInstanceOf(BetweenExpression.class, jobs.getSubmitTimeExpression());

		// The batch holder refuses contains for id and between for status, while it takes contains
		// for name and an IN list for status.
		BatchQueryExpressions batches = new BatchQueryExpressions();
		assertThrows(IllegalArgumentException.class, () -> batches.setIdExpression(contains));
		assertThrows(IllegalArgumentException.class, () -> batches.setStatusExpression(between));
		batches.setNameExpression(contains).setStatusExpression(new InExpression("WAITING,DONE"));
	}
}
