/*
 * Wraps a handler's name so that it reads and writes as a bare JSON string and compares by that
 * string. equals requires exactly the same class, and a null id equals only another null id.
 */
package com.valnorex.sky.services.job.manager.ports.handler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Names one job handler. In JSON it is a plain string, e.g. "handlerId": "handler-7".
 */
public class JobHandlerId {

	private final String id;

	/**
	 * DELEGATING mode makes Jackson pass the whole JSON value, a string, to this constructor
	 * instead of looking for a property called id.
	 */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public JobHandlerId(String id) {
		this.id = id;
	}

	@JsonValue
	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return Objects.equals(id, ((JobHandlerId) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
