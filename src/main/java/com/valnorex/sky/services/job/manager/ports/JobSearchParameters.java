/*
 * Immutable filter of job status codes and priorities for job-queue searches, compared by value so
 * that equal filters also hash alike.
 */
package com.valnorex.sky.services.job.manager.ports;

import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobStatus;

import java.util.Collections;
import java.util.Set;

/**
 * Provides parameters for searching in the job queue.
 *
 */
public class JobSearchParameters {
    /**
     * Never null after construction; an empty set is accepted.
     */
    private final Set<JobStatus.StatusCode> states;
    private final Set<JobPriority> priority;

    public JobSearchParameters(Set<JobStatus.StatusCode> states, Set<JobPriority> priority) {
        if (states == null) {
            throw new IllegalArgumentException("States may not be null");
        }
        if (priority == null) {
            throw new IllegalArgumentException("priority may not be null");
        }


        // need to make immutable to make sure .equals works
        this.states = Collections.unmodifiableSet(states);
        // Collections.unmodifiableSet returns a read-only view, so later changes to the caller's
        // set still show up here and shift the hash code.
        this.priority = Collections.unmodifiableSet(priority);
    }

    /**
     * The states.
     *
     * @return a set with states.
     */
    public Set<JobStatus.StatusCode> getStates() {
        return states;
    }

    /**
     * The priority.
     *
     * @return a set with priorities.
     */
    public Set<JobPriority> getPriority() {
        return priority;
    }

    @Override
    public int hashCode() {
        // Combines both set hashes over the same two fields that equals compares, so equal filters
        // give equal hash codes.
        int result = states.hashCode();
        result = 31 * result + priority.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        JobSearchParameters that = (JobSearchParameters) o;

        if (!states.equals(that.states)) return false;
        return priority.equals(that.priority);

    }
}
