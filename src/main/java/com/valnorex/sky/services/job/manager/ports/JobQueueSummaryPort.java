package com.valnorex.sky.services.job.manager.ports;

import com.valnorex.sky.services.job.manager.domain.JobQueueStatistics;
import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidSearchSortParameters;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;

import java.util.List;

/**
 * Port that defines operations that allow to get details of the status of the job queue.
 */
public interface JobQueueSummaryPort {

    /**
     * Return queue statistics for the queue at a period of time.
     *
     * @param statsFrom queue statistics from time.
     * @param statsTo   queue statistics to time.
     * @return instance of {@link JobQueueStatistics}
     * @throws PortTemporarilyUnavailableException if the port is temporarily not available.
     */
    JobQueueStatistics computeStatistics(long statsFrom, long statsTo) throws PortTemporarilyUnavailableException;

    /**
     * Returns a list of jobs based on the provided search parameters.
     *
     * @param searchParameters provides the filter criteria for this search (should not be NULL).
     * @param sortParameters   provides the sort criteria for this search (can be NULL).
     * @param limit            limits the amount of jobs returned in the list (should be positive).
     * @return list of tuples containing jobs and their execution information.
     * @throws PortTemporarilyUnavailableException when port is not available with given timeout.
     */
    List<JobWithExecution> findJobs(JobSearchParameters searchParameters, JobSortParameters sortParameters, int limit) throws PortTemporarilyUnavailableException, InvalidSearchSortParameters;

    /**
     * Returns the count of jobs based on the provided search parameters.
     *
     * @param searchParameters provides the filter criteria for this search (should not be NULL).
     * @return the count of jobs (positive value only).
     * @throws PortTemporarilyUnavailableException when port is not available with given timeout.
     */
    int countJobs(JobSearchParameters searchParameters) throws PortTemporarilyUnavailableException;

}
