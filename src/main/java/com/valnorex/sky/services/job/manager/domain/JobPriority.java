package com.valnorex.sky.services.job.manager.domain;

public enum JobPriority {
    /**
     * Declaration order sets ordinal and compareTo order, from LOW up to ASAP.
     */
    LOW, MEDIUM, HIGH, ASAP;

    /**
     * Returns the priority that matches the supplied string ignoring case
     * @param priorityString String representation of the priority
     * @return the matching priority
     */
    public static JobPriority fromString(final String priorityString) {
        // Unknown names make valueOf throw IllegalArgumentException; a null string throws
        // NullPointerException.
        return valueOf(priorityString.toUpperCase());
    }
    
}
