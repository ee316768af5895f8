package com.valnorex.sky.services.job.manager.domain;

import java.util.EnumSet;
import java.util.Set;

import org.springframework.util.Assert;

/**
 * A job's status describing it's current stage in processing.
 *
 */
public class JobStatus {

	/**
	 * Enum of all possible statuses.
	 */
	public enum StatusCode {

		/** The job is created but not committed. */
		CREATED(false, false, false),

		/**
		 * The job has been submitted to the manager but not placed on the
		 * execution queue yet as it has unfinished dependencies.
		 */
		ON_HOLD(false, false, false),
		
		/** The job has been submitted to the waiting queue and is waiting in line. */
		WAITING(false, false, false),

		/** The job is already running. */
		RUNNING(false, true, false),

		/** The job is successfully executed. */
		COMPLETED(true, true, true),

		/** The job has been cancelled. */
		CANCELLED(true, false, true),
		
		/** The job has failed. */
		FAILED(true, true, true);
		
		
		/**
		 * Is this state a final state (no further state change possible) for
		 * this executed job?
		 */
		private final boolean finalState;

		/** Is this state a state normally reached after the execution of a job? */
		private final boolean executionState;

		/** Is this state an allowed state it can be archived by an archive job? */
		private final boolean archiveable;

		/**
		 * Argument order is finalState, executionState, archiveable. CANCELLED is final and
		 * archiveable, but it is not an execution state.
		 */
		private StatusCode(boolean finalState, boolean executionState, boolean archiveable) {
			this.finalState = finalState;
			this.executionState = executionState;
			this.archiveable = archiveable;
		}

		/** @return is this state an allowed state it can be archived by an archive job? */
		public boolean isArchiveable() {
			return archiveable;
		}

		/** @return is this a final state (no further state change possible) for this executed job? */
		public boolean isFinalState() {
			return finalState;
		}
		
		/** @return is this state a state normally reached after the execution of a job? */
		public boolean isExecutionState() {
			return executionState;
		}

		/**
		 * Gets the states that are not final (like running or waiting)
		 * @return a set of not final states
		 */
		public static Set<StatusCode> nonFinalStates() {
			// Returns a new mutable EnumSet on each call: CREATED, ON_HOLD, WAITING and RUNNING.
			EnumSet<StatusCode> statusCodes = EnumSet.allOf(StatusCode.class);
			statusCodes.removeIf(StatusCode::isFinalState);
			return statusCodes;
		}
		
		/**
		 * Gets the states that are not execution states (like created or on hold)
		 * @return a set of not execution states
		 */
		public static Set<StatusCode> nonExecutionStates() {
			// CREATED, ON_HOLD, WAITING and CANCELLED.
			EnumSet<StatusCode> statusCodes = EnumSet.allOf(StatusCode.class);
			statusCodes.removeIf(StatusCode::isExecutionState);
			return statusCodes;
		}

		/**
		 * Gets the states that are execution states (like running or completed)
		 * @return a set of execution states
		 */
		public static Set<StatusCode> executionStates() {
			// The complement of nonExecutionStates: RUNNING, COMPLETED and FAILED.
			EnumSet<StatusCode> statusCodes = EnumSet.allOf(StatusCode.class);
			statusCodes.removeAll(nonExecutionStates());
			return statusCodes;
		}
		
	}

	private final StatusCode statusCode;

	/**
	 * @param statusCode
	 *            The status
	 */
	public JobStatus(StatusCode statusCode) {
		// The status code is never null after this check, so equals can compare the enum constants
		// with ==.
		Assert.notNull(statusCode, "Status code not specified");
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	@Override
	public String toString() {
		return "JobStatus [statusCode=" + statusCode + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((statusCode == null) ? 0 : statusCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JobStatus other = (JobStatus) obj;
		return statusCode == other.statusCode;
	}
	
}
