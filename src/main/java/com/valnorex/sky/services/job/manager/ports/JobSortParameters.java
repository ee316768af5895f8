/*
 * Immutable choice of one sort field and a sort direction for job-queue searches, with value
 * equality.
 */
package com.valnorex.sky.services.job.manager.ports;

/**
 * Provides parameters for sorting in the job queue.
 *
 */
public class JobSortParameters {

    /**
     * Each field carries a flag, read through isExecutionProperty, that is true for START_TIME and
     * END_TIME and false for CREATE_TIME.
     */
    public enum Field {
        CREATE_TIME(false), START_TIME(true), END_TIME(true);

        private final boolean isExecutionProperty;

        Field(boolean isExecutionProperty) {
            this.isExecutionProperty = isExecutionProperty;
        }

        public boolean isExecutionProperty() {
            return isExecutionProperty;
        }
    }

    private final Field orderBy;
    private final boolean ascending;

    public JobSortParameters(Field orderBy, boolean ascending) {
        // Null is rejected here, so getOrderBy never returns null and hashCode can call
        // orderBy.hashCode without a check.
        if (orderBy == null) {
            throw new IllegalArgumentException("Field to order by, may not be NULL.");
        }
        this.orderBy = orderBy;
        this.ascending = ascending;
    }

    /**
     * The field to order by.
     *
     * @return The field to sort the result set on.
     */
    public Field getOrderBy() {
        return orderBy;
    }

    /**
     * The sort order.
     *
     * @return true if ascending
     */
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public int hashCode() {
        int result = orderBy.hashCode();
        // Example: sorting on a field ascending gives 31 times that field's hash plus 1, and
        // descending gives plus 0.
        result = 31 * result + (ascending ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JobSortParameters that = (JobSortParameters) o;

        if (ascending != that.ascending) return false;
        // Enum constants are singletons, so comparing them by identity is enough.
        return orderBy == that.orderBy;

    }
}
