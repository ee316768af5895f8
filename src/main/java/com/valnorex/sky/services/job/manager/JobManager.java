/*
 * Contract for the job service: creating jobs and batches, looking them up, searching them,
 * cancelling them and changing a job's priority. Every method declares
 * PortTemporarilyUnavailableException, so callers must handle a temporarily unavailable backend on
 * each call.
 */
package com.valnorex.sky.services.job.manager;

import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.BatchQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.BatchSubmission;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;
import com.valnorex.sky.services.job.manager.ports.JobWithExecution;
import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidJobDetailException;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public interface JobManager {

  /**
   * The job definition JSON is stored with the job; cancellations and priority changes pass the
   * user stored as the job's modifier.
   */
  Job createJob(JobSubmission jobSubmission, String jobDefinitionJSON)
      throws InvalidJobDetailException, IOException, PortTemporarilyUnavailableException;

  /**
   * Like createJob, batch creation can be rejected with InvalidJobDetailException or fail with
   * IOException.
   */
  Batch createBatch(BatchSubmission batchSubmission)
      throws PortTemporarilyUnavailableException, InvalidJobDetailException, IOException;

  /**
   * Only cancelJob and modifyPriority declare UnknownJobException. cancelBatch works at the batch
   * level, returns the Batch and declares no such exception.
   */
  void cancelJob(UUID jobId, String userId)
      throws UnknownJobException, PortTemporarilyUnavailableException;

  /**
   * Unlike findJobAndExecution, returns only the Job without its execution.
   */
  Job findJob(UUID jobId) throws PortTemporarilyUnavailableException;

  /**
   * modifies the job priority
   */
  JobWithExecution modifyPriority(
      UUID jobId,
      JobPriority priority,
      String userId)
      throws PortTemporarilyUnavailableException, UnknownJobException;

  JobWithExecution findJobAndExecution(UUID jobId) throws PortTemporarilyUnavailableException;

  /**
   * Returns jobs paired with their executions for the given query expressions.
   */
  List<JobWithExecution> searchJobAndExecution(JobQueryExpressions queryExpressions)
      throws PortTemporarilyUnavailableException;

  Batch findBatch(UUID batchId) throws PortTemporarilyUnavailableException;

  Batch cancelBatch(UUID batchId, String userId) throws PortTemporarilyUnavailableException;

  List<Batch> searchBatches(BatchQueryExpressions queryExpressions)
      throws PortTemporarilyUnavailableException;

}
