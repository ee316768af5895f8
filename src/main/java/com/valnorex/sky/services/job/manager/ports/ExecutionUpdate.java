/*
 * Collects the changes to apply to one job's execution, together with the status code and handler
 * id that execution is expected to have, for JobPersistencePort.updateJobExecution. Callers start
 * from the job id and chain with* and expect* calls, each of which returns the same instance.
 * Every such setter goes through assertSafeToSet, so each field can be given at most once and
 * never as null. A field left null therefore means the caller did not supply it.
 */
package com.valnorex.sky.services.job.manager.ports;

import com.valnorex.sky.services.job.manager.domain.JobStatus;
import com.valnorex.sky.services.job.manager.ports.handler.JobHandlerId;
import com.valnorex.sky.services.job.manager.ports.handler.JobMetrics;

import java.time.Instant;
import java.util.UUID;

/**
 * Helper class to update a job execution.
 */
public class ExecutionUpdate {

    private final UUID jobId;
    private JobHandlerId handlerId;
    private Instant endTime;
    private Instant refreshTime;
    private String message;
    private String resultUrl;
    private JobMetrics metrics;
    /**
     * The expected values are kept apart from the new values, so one update can set a handler id
     * and also state which handler id it expects to find.
     */
    private JobStatus.StatusCode expectedStatusCode;
    private JobHandlerId expectedHandlerId;

    public ExecutionUpdate(UUID jobId) {
        this.jobId = jobId;
    }

    public ExecutionUpdate withHandlerId(JobHandlerId handlerId) {
        assertSafeToSet(handlerId, this.handlerId, "handlerId");
        this.handlerId = handlerId;
        return this;
    }

    public ExecutionUpdate withEndTime(Instant endTime) {
        assertSafeToSet(endTime, this.endTime, "endTime");
        this.endTime = endTime;
        return this;
    }

    public ExecutionUpdate withRefreshTime(Instant refreshTime) {
        assertSafeToSet(refreshTime, this.refreshTime, "refreshTime");
        this.refreshTime = refreshTime;
        return this;
    }

    public ExecutionUpdate withMessage(String message) {
        assertSafeToSet(message, this.message, "message");
        this.message = message;
        return this;
    }

    public ExecutionUpdate withResultUrl(String resultUrl){
        assertSafeToSet(resultUrl, this.resultUrl, "resultUrl");
        this.resultUrl = resultUrl;
        return this;
    }

    public ExecutionUpdate withMetrics(JobMetrics metrics) {
        assertSafeToSet(metrics, this.metrics, "metrics");
        this.metrics = metrics;
        return this;
    }

    public ExecutionUpdate expectStatusCode(JobStatus.StatusCode expectedStatusCode) {
        assertSafeToSet(expectedStatusCode, this.expectedStatusCode, "expectedStatusCode");
        this.expectedStatusCode = expectedStatusCode;
        return this;
    }

    public ExecutionUpdate expectHandlerId(JobHandlerId expectedHandlerId) {
        assertSafeToSet(expectedHandlerId, this.expectedHandlerId, "expectedHandlerId");
        this.expectedHandlerId = expectedHandlerId;
        return this;
    }

    public UUID getJobId() {
        return jobId;
    }

    public JobHandlerId getHandlerId() {
        return handlerId;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public Instant getRefreshTime() {
        return refreshTime;
    }

    public String getMessage() {
        return message;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public JobMetrics getMetrics() {
        return metrics;
    }

    public JobStatus.StatusCode getExpectedStatusCode() {
        return expectedStatusCode;
    }

    public JobHandlerId getExpectedHandlerId() {
        return expectedHandlerId;
    }

    /**
     * Example: withMessage("a").withMessage("b") throws IllegalStateException on the second call,
     * and withMessage(null) throws IllegalArgumentException even on a fresh instance, so this
     * object cannot express clearing a field.
     */
    private void assertSafeToSet(Object newValue, Object oldValue, String fieldName) {
        if (newValue == null) {
            throw new IllegalArgumentException("You cannot provide null for " + fieldName + ", you should instead just not call the method");
        }
        // This test runs after the null test, so passing null to a field that is already set
        // reports the null argument rather than the repeat.
        if (oldValue != null) {
            throw new IllegalStateException("You can only set a value " + fieldName + " once, and it already has value" + oldValue);
        }
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones shown as null, which shows at a glance which parts
        // of the update were supplied.
        return "ExecutionUpdate{" +
                "jobId=" + jobId +
                ", handlerId=" + handlerId +
                ", endTime=" + endTime +
                ", refreshTime=" + refreshTime +
                ", message='" + message + '\'' +
                ", resultUrl='" + resultUrl + '\'' +
                ", metrics=" + metrics +
                ", expectedStatusCode=" + expectedStatusCode +
                ", expectedHandlerId=" + expectedHandlerId +
                '}';
    }
}
