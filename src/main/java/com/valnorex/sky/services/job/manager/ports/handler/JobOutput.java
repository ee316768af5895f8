package com.valnorex.sky.services.job.manager.ports.handler;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Destination of job output
 *
 */
@JsonDeserialize(using = JobOutput.Deserializer.class)
@JsonSerialize(using = JobOutput.Serializer.class)
public class JobOutput {

	private String batchJobId;

	static public class Deserializer extends JsonDeserializer<JobOutput> {
		@Override
		public JobOutput deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			JsonNode node = jp.getCodec().readTree(jp);

			// The batchJobId field must be present, since get() returns null for a missing field.
			// A JSON null here yields a null id.
			String batchJobId = node.get("batchJobId").asText(null);

			JsonNode tempS3UrlNode = node.get("tempS3Url");
			// A missing field and a JSON null both give null. Only actual text is handed to
			// CloudDataPointerFactory.parse.
			CloudDataPointer tempS3Url = tempS3UrlNode != null && !tempS3UrlNode.isNull()
						? CloudDataPointerFactory.parse(tempS3UrlNode.asText())
						: null;

			// requiredTempOutputFolders
			JsonNode listElement = node.get("requiredTempOutputFolders");

			// Null rather than an empty list when the field is missing or null. A round trip
			// through Serializer keeps null and [] apart, and equals() tells them apart too.
			List<String> requiredTempOutputFolders = (listElement != null && !listElement.isNull())
						? new ArrayList<>()
						: null;
			if (requiredTempOutputFolders != null) {
				Iterator<JsonNode> it = listElement.iterator();
				while(it.hasNext()) {
					// Elements are read with asText(), so a non-string element becomes its text
					// form; for example 3 becomes "3".
					requiredTempOutputFolders.add(it.next().asText());
				}
			}

			JsonNode failureStrategyNode = node.get("failureStrategy");
			// valueOf throws IllegalArgumentException for a name the enum lacks, so one unknown
			// strategy fails the whole read.
			Job.FailureStrategy failureStrategy = failureStrategyNode != null && !failureStrategyNode.isNull()
					? Job.FailureStrategy.valueOf(failureStrategyNode.asText())
					: null;

			return new JobOutput(batchJobId, tempS3Url, requiredTempOutputFolders, failureStrategy);
		}
	}

	/**
	 * Serializer for JobOutput.
	 * The JSON format:
	 * {
	 *   batchJobId: string
	 *   tempS3Url: string, or null
	 *   requiredTempOutputFolders: array of strings, or null
	 *   failureStrategy: FailureStrategy name, or null
	 * }
	 */
	static public class Serializer extends StdSerializer<JobOutput> {
		public Serializer() {
			this(null);
		}
		public Serializer(Class<JobOutput> t) {
			super(t);
		}

		@Override
		public void serialize(JobOutput value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
			jgen.writeStartObject();

			// A null id is written as JSON null, and the Deserializer reads it back as null.
			jgen.writeStringField("batchJobId",	value.batchJobId);

			// toString() must produce text that CloudDataPointerFactory.parse accepts, or the
			// pointer is not restored on reading.
			jgen.writeStringField("tempS3Url",		value.tempS3Url != null
						? value.tempS3Url.toString()
						: null);

			// Writes an explicit null, not an empty array, so the Deserializer restores null.
			if (value.requiredTempOutputFolders == null) {
				jgen.writeNullField("requiredTempOutputFolders");
			} else {
				jgen.writeArrayFieldStart("requiredTempOutputFolders");
				for (String folder : value.requiredTempOutputFolders) {
					jgen.writeString(folder);
				}
				jgen.writeEndArray();
			}

			// name() is the counterpart of valueOf in the Deserializer. Renaming an enum constant
			// makes JSON written earlier unreadable.
			jgen.writeStringField("failureStrategy",				value.failureStrategy != null
					? value.failureStrategy.name()
					: null);

			jgen.writeEndObject();
		}
	}

	private CloudDataPointer tempS3Url;

	private List<String> requiredTempOutputFolders;

	/**
	 * How to act in cases where the job completes but with one or more steps failing
	 */
	private Job.FailureStrategy failureStrategy;

	/**
	 * Private constructor
	 */
	private JobOutput() {
	}

	/**
	 * @param batchJobId
	 *            A unique name/ID for this job, used to query job-status.
	 * @param tempS3Url
	 *            Optional, see comment for type
	 * @param requiredTempOutputFolders
	 *            Optional, see comment for type
	 * @param failureStrategy
	 *            the failure strategy
	 */
	public JobOutput(String batchJobId, CloudDataPointer tempS3Url, List<String> requiredTempOutputFolders,
			Job.FailureStrategy failureStrategy) {
		// The list is stored as given, so later changes by the caller show through this object and
		// affect equals() and hashCode().
		this();
		this.batchJobId = batchJobId;
		this.tempS3Url = tempS3Url;
		this.requiredTempOutputFolders = requiredTempOutputFolders;
		this.failureStrategy = failureStrategy;
	}

	/**
	 * Gets the batch job id.
	 *
	 * @return A unique name/ID for this job, used to query job-status.
	 */
	public String getBatchJobId() {
		return batchJobId;
	}

	/**
	 * Gets the temp S 3 url.
	 *
	 * @return Optional, see comment for type
	 */
	public CloudDataPointer getTempS3Url() {
		return tempS3Url;
	}

	/**
	 * Gets the required temp output folders.
	 *
	 * @return Optional, see comment for type
	 */
	public List<String> getRequiredTempOutputFolders() {
		return requiredTempOutputFolders;
	}

	/**
	 * Gets the failure strategy.
	 *
	 * @return the failure strategy
	 */
	public Job.FailureStrategy getFailureStrategy() {
		return failureStrategy;
	}

	@Override
	public String toString() {
		return "JobOutput [batchJobId=" + batchJobId + ", tempS3Url=" + tempS3Url + ", requiredTempOutputFolders=" + requiredTempOutputFolders
				+ ", failureStrategy=" + failureStrategy + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;
		JobOutput jobOutput = (JobOutput) o;
		// Enum constants are singletons, so == is enough for failureStrategy.
		return Objects.equals(batchJobId, jobOutput.batchJobId) && Objects.equals(tempS3Url, jobOutput.tempS3Url)
				&& Objects.equals(requiredTempOutputFolders, jobOutput.requiredTempOutputFolders)
				&& failureStrategy == jobOutput.failureStrategy;
	}

	@Override
	public int hashCode() {
		return Objects.hash(batchJobId, tempS3Url, requiredTempOutputFolders, failureStrategy);
	}
}
