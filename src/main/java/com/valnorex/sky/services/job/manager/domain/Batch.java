package com.valnorex.sky.services.job.manager.domain;

import java.util.Map;
import java.util.UUID;

/**
 * A group of jobs submitted together, keyed by their batch job ids.
 */
public class Batch {

	public enum Status {
		/** No job of the batch has started yet. */
		WAITING,
		/** At least one job has started and not every job is final. */
		RUNNING,
		/** Every job of the batch is final. */
		DONE
	}

	/**
	 * What a failed job does to the rest of the batch: its dependents go on, or every job not yet
	 * final is cancelled.
	 */
	public enum FailureStrategy {
		CONTINUE,
		FAIL_FAST
	}

	private final UUID id;
	private final String name;
	private final String description;
	private final Status status;
	private final String tag;
	private final FailureStrategy failureStrategy;
	private final Map<String, UUID> jobs;

	public Batch(UUID id, String name, String description, Status status, String tag,
			FailureStrategy failureStrategy, Map<String, UUID> jobs) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.status = status;
		this.tag = tag;
		this.failureStrategy = failureStrategy;
		this.jobs = jobs;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Status getStatus() {
		return status;
	}

	public String getTag() {
		return tag;
	}

	public FailureStrategy getFailureStrategy() {
		return failureStrategy;
	}

	public Map<String, UUID> getJobs() {
		return jobs;
	}

	@Override
	public String toString() {
		return "Batch [id=" + id + ", name=" + name + ", status=" + status + ", tag=" + tag
				+ ", failureStrategy=" + failureStrategy + ", jobs=" + jobs + "]";
	}
}
