/*
 * Mutable holder that pairs an SQL fragment with the named parameter values it needs, filled by
 * chained calls that each return the same instance.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.HashMap;
import java.util.Map;

public class WhereClausePart {

    private final Map<String, String> parameterNameToValue = new HashMap<>();
    private String sql;

    public WhereClausePart appendParameter(String parameterName, String value) {
        // Putting the same name twice overwrites the earlier value.
        parameterNameToValue.put(parameterName, value);
        return this;
    }

    public WhereClausePart setSQL(String sql) {
        this.sql = sql;
        return this;
    }

    public String getSQL() {
        return sql;
    }

    public Map<String, String> getParameters() {
        return parameterNameToValue;
    }
}
