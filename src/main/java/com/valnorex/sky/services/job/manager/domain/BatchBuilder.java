/*
 * Collects batch fields through chained setters and hands them all to the Batch constructor in a
 * single call.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.Map;
import java.util.UUID;

public class BatchBuilder {
	
	private UUID id;
	private String name;
	private String description;
	private Batch.Status status;
	private String tag;
	private Batch.FailureStrategy failureStrategy;
	/**
	 * The builder keeps the map it is given by reference and does not copy it.
	 */
	private Map<String, UUID> jobs;

	public BatchBuilder setId(UUID id) {
		this.id = id;
		return this;
	}
	
	public BatchBuilder setName(String name) {
		this.name = name;
		return this;
	}
	
	public BatchBuilder setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public BatchBuilder setStatus(Batch.Status status) {
		this.status = status;
		return this;
	}
	
	public BatchBuilder setTag(String tag) {
		this.tag = tag;
		return this;
	}
	
	public BatchBuilder setFailureStrategy(Batch.FailureStrategy failureStrategy) {
		this.failureStrategy = failureStrategy;
		return this;
	}
	
	public BatchBuilder setJobs(Map<String, UUID> jobs) {
		this.jobs = jobs;
		return this;
	}
	
	/**
	 * Any field never set is passed as null. Each call builds a new Batch from the current fields,
	 * so one builder can build several.
	 */
	public Batch build() {
		return new Batch(id, name, description, status, tag, failureStrategy, jobs);
	}

}
