package com.valnorex.sky.services.job.manager.ports.handler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * Named numeric values a handler reports for a running job. In JSON it is an object of numbers,
 * e.g. "metrics": {"progress": 0.5}.
 */
public class JobMetrics {

	private final Map<String, Double> values;

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public JobMetrics(Map<String, Double> values) {
		this.values = values;
	}

	@JsonValue
	public Map<String, Double> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "JobMetrics" + values;
	}
}
