/*
 * Turns a filter string into a ValueExpression by trying three forms in order. A double-quoted
 * string becomes an equality match on its inner text. A string of the form operator(argument) goes
 * to the builder registered for that operator. Anything else becomes an equality match on the
 * whole string. The operator table is filled once in a static initializer, and the shown code only
 * reads it after that.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class ValueExpressionParser {
    private ValueExpressionParser () {
    }

    /**
     * Maps the text before the opening parenthesis to a builder that receives the text inside the
     * parentheses; lteq, gteq and betweeneq differ from lt, gt and between only by passing true
     * instead of false.
     */
    private static Map<String, Function<String, ValueExpression>> operatorToExpressionBuilder = new HashMap<>();

    static {
        operatorToExpressionBuilder.put("contains", value -> new ContainsExpression(value));
        operatorToExpressionBuilder.put("lt", value -> new LessThanExpression(value, false));
        operatorToExpressionBuilder.put("gt", value -> new GreaterThanExpression(value, false));
        operatorToExpressionBuilder.put("between", value -> new BetweenExpression(value, false));
        operatorToExpressionBuilder.put("lteq", value -> new LessThanExpression(value, true));
        operatorToExpressionBuilder.put("gteq", value -> new GreaterThanExpression(value, true));
        operatorToExpressionBuilder.put("betweeneq", value -> new BetweenExpression(value, true));
        operatorToExpressionBuilder.put("in", value -> new InExpression(value));
    }


    public static ValueExpression tryParse(String expression) {
        // Null and empty input yield null rather than an expression, so callers must handle the
        // case where no filter is given.
        if (expression == null || expression.equals("")) {
            return null;
        }

        // The quoted form is tried first, so lt(5) wrapped in double quotes matches the text lt(5)
        // literally instead of calling the lt builder.
        ValueExpression valueExpression = parseExact(expression);
        if (valueExpression != null) {
            return valueExpression;
        }

        valueExpression = parseWithOperator(expression);
        if (valueExpression != null) {
            return valueExpression;
        }

        return new EqualsExpression(expression);

    }

    private static ValueExpression parseWithOperator(String expression) {
        // Any opening parenthesis commits to operator syntax: abc(def throws for the missing
        // closing parenthesis, and foo(x) throws for the unknown operator foo, with no fallback to
        // equality.
        int startParenteseIndex = expression.indexOf("(");

        if (startParenteseIndex < 0) {
            return null;
        }

        if (!expression.endsWith(")")) {
            throw new ValueExpressionError("No end parentese found");
        }

        String operator = expression.substring(0, startParenteseIndex);
        Function<String, ValueExpression> expressionBuilder = operatorToExpressionBuilder.get(operator);

        if (expressionBuilder == null) {
            throw new ValueExpressionError("Unknown operator: " + operator);
        }

        return expressionBuilder.apply(expression.substring(startParenteseIndex + 1, expression.length() - 1));
    }

    private static ValueExpression parseExact(String expression) {
        // The length check keeps a lone double-quote character out of this branch; that input
        // falls through and becomes an equality match on itself.
        if (expression.length() > 1 && expression.startsWith("\"") && expression.endsWith("\"")) {
            return new EqualsExpression(expression.substring(1, expression.length() - 1));
        }

        return null;
    }

}
