/*
 * Contract for retryStuckJobs and for distributeFirstJobInQueue, which returns a JobPackage. Both
 * declare PortTemporarilyUnavailableException and UnknownJobException, and distribution can also
 * throw PortConditionException or GceConfigurationException.
 */
package com.valnorex.sky.services.job.manager;

import com.valnorex.sky.services.job.manager.ports.exceptions.PortConditionException;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;
import com.valnorex.sky.services.job.manager.ports.handler.JobPackage;

public interface ScheduledJobManagerOperations {

  void retryStuckJobs() throws PortTemporarilyUnavailableException, UnknownJobException;

  JobPackage distributeFirstJobInQueue()
      throws PortConditionException, PortTemporarilyUnavailableException, UnknownJobException,
      GceConfigurationException;

}
