package com.valnorex.sky.services.job.manager.domain;

import java.util.Optional;

/**
 * Parses job out references from job definitions.
 */
public class JobOutputReference {

	public static final String JOB_PROTOCOL_PREFIX = "job://";
	private final String batchJobId;
	private final String outputFolder;
	
	/**
	 * @param batchJobId the batch job id referenced
	 * @param outputFolder the folder name referenced; a leading <code>/</code> is added if missing (e.g. <code>/cohort/</code>)
	 */
	public JobOutputReference(String batchJobId, String outputFolder) {
		this.batchJobId = batchJobId;
		// Normalizes the folder, so "cohort/" becomes "/cohort/". A null folder throws a
		// NullPointerException.
		this.outputFolder = outputFolder.startsWith("/") ? outputFolder : "/" + outputFolder;
	}


	public String getBatchJobId() {
		return batchJobId;
	}
	
	public String getOutputFolder() {
		return outputFolder;
	}


	/**
	 * Tests whether an object is a string starting with the job protocol prefix <code>job://</code>.
	 * 
	 * @param value the value to test
	 * @return <code>true</code> if <code>value</code> is a string starting with the job protocol prefix, otherwise <code>false</code>
	 */
	public static boolean isJobOutputReference(Object value) {
		if (value instanceof String) {
			return ((String) value).startsWith(JOB_PROTOCOL_PREFIX);
		}
		return false;
	}


	/**
	 * Parses <code>value</code> for a job reference and returns a {@link JobOutputReference} object containing
	 * the job id and the reference application folder.
	 * 
	 * @param value the value to parse
	 * @return a {@link JobOutputReference} object, or an empty {@link Optional} if <code>value</code> is not
	 *         a job reference
	 * @throws InvalidJobReferenceExpressionException if the reference contains no <code>/</code> after the job id
	 */
	public static Optional<JobOutputReference> parse(Object value) {
		if (isJobOutputReference(value)) {
			String stringValue = (String) value;
			String referenceString = stringValue.substring(JOB_PROTOCOL_PREFIX.length());
			int index = referenceString.indexOf('/');
			if (index < 0) {
				throw new InvalidJobReferenceExpressionException("Invalid job reference: " + stringValue);
			}
			String jobId = referenceString.substring(0, index);
			String outputFolder = referenceString.substring(index);
			return Optional.of(new JobOutputReference(jobId, outputFolder));
		}
		return Optional.empty();
	}

	
	@Override
	public String toString() {
		// This is the inverse of parse only when batchJobId contains no "/". Otherwise parse would
		// split inside the id.
		return JOB_PROTOCOL_PREFIX + batchJobId + outputFolder;
	}


	/**
	 * Creates a string containing a job reference from a job id and the output folder.
	 * 
	 * @param batchJobId the batch job id referenced
	 * @param outputFolder the folder name referenced (e.g. <code>/cohort/</code>)
	 * @return a string representing a job output reference expression from the given parameters
	 */
	public static String toString(String batchJobId, String outputFolder) {
		return new JobOutputReference(batchJobId, outputFolder).toString();
	}

	
}
