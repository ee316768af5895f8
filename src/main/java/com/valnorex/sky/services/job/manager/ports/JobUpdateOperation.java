/*
 * Builds JobUpdate values that describe a change to one job: a new status, priority, manager
 * message, modifying user or a retry-count increase, optionally guarded by a set of expected
 * status codes. Callers get a JobUpdateBuilder from JobUpdate.builder, set only the parts they
 * want to change, and call build. Build hands all the values to the private JobUpdate constructor.
 * That constructor rejects a missing job id and any update that would change nothing.
 * JobPersistencePort.updateJob consumes the result.
 */
package com.valnorex.sky.services.job.manager.ports;

import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobStatus;

import java.util.Set;
import java.util.UUID;

import org.springframework.util.Assert;

public class JobUpdateOperation {
    public static class JobUpdate {
        /**
         * These fields are package-private and not final, so classes in this package can read and
         * change them directly, not only through the getters.
         */
        UUID jobUUID;
        JobStatus status;
        Set<JobStatus.StatusCode> expectedStatusCodes;
        JobPriority priority;
        boolean increaseRetryCount;
        String modifyUserId;
        String managerMessage;

        private JobUpdate (UUID jobUUID,
                           JobStatus status,
                           Set<JobStatus.StatusCode> expectedStatusCodes,
                           String managerMessage,
                           JobPriority priority,
                           boolean increaseRetryCount, String modifyUserId) {
            // Spring's Assert.notNull throws IllegalArgumentException, so
            // builder(null).setStatus(s).build() fails here, before the emptiness check runs.
            Assert.notNull(jobUUID, "job UUID not specified");
            this.jobUUID = jobUUID;
            this.status = status;
            this.expectedStatusCodes = expectedStatusCodes;
            this.priority = priority;
            this.increaseRetryCount = increaseRetryCount;
            this.modifyUserId = modifyUserId;
            this.managerMessage = managerMessage;
            // isEmpty ignores expectedStatusCodes, so an update that carries only expected codes
            // is rejected, while one with only increaseRetryCount set to true is accepted.
            if (isEmpty()) {
                throw new IllegalArgumentException ("Instantiation of a JobUpdate requires one or more non-null arguments");
            }
        }

        /**
         * Seeds the builder with the job id; setJobUUID can still replace it before build is
         * called.
         */
        public static JobUpdateBuilder builder(UUID jobUUID) {
            return new JobUpdateBuilder().setJobUUID(jobUUID);
        }

        public UUID getJobUUID() {
            return jobUUID;
        }

        public JobStatus getStatus() {
            return status;
        }

        /**
         * Returns the whole set despite the singular name; the result is null when no expectation
         * was set.
         */
        public Set<JobStatus.StatusCode> getExpectedStatusCode() {
            return expectedStatusCodes;
        }

        public boolean getIncreaseRetryCount() {
            return increaseRetryCount;
        }

        public String getModifyUserId() {
            return modifyUserId;
        }

        public JobPriority getPriority() {
            return priority;
        }

        public String getManagerMessage() {
            return managerMessage;
        }

        private boolean isEmpty() {
            boolean result = true;
            // Every change-carrying field must be unset for the update to count as empty, and a
            // false retry flag counts as unset.
            result = result && status == null;
            result = result && priority == null;
            result = result && increaseRetryCount == false;
            result = result && modifyUserId == null;
            result = result && managerMessage == null;
            return result;
        }

        @Override
        public String toString() {
            return "JobUpdate[" +
                    "jobUUID=" + jobUUID +
                    ", status=" + status +
                    ", expectedStatusCodes=" + expectedStatusCodes +
                    ", priority=" + priority +
                    ", increaseRetryCount=" + increaseRetryCount +
                    ", modifyUserId='" + modifyUserId + '\'' +
                    ", managerMessage='" + managerMessage +  '\'' +
                    ']';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            JobUpdate jobUpdate = (JobUpdate) o;
            if (increaseRetryCount != jobUpdate.increaseRetryCount) return false;
            // jobUUID needs no null check here because the constructor rejects null.
            if (!jobUUID.equals(jobUpdate.jobUUID)) return false;
            if (status != null ? !status.equals(jobUpdate.status) : jobUpdate.status != null) return false;
            if (expectedStatusCodes != null ? !expectedStatusCodes.equals(jobUpdate.expectedStatusCodes) : jobUpdate.expectedStatusCodes != null)
                return false;
            // Priority is compared by reference, not with equals.
            if (priority != jobUpdate.priority) return false;
            if (modifyUserId != null ? !modifyUserId.equals(jobUpdate.modifyUserId) : jobUpdate.modifyUserId != null) return false;
           return managerMessage != null ? managerMessage.equals(jobUpdate.managerMessage) : jobUpdate.managerMessage == null;

        }

        @Override
        public int hashCode() {
            // Uses the same seven fields as equals and counts each null as 0, so equal updates
            // give equal hash codes.
            int result = jobUUID.hashCode();
            result = 31 * result + (status != null ? status.hashCode() : 0);
            result = 31 * result + (expectedStatusCodes != null ? expectedStatusCodes.hashCode() : 0);
            result = 31 * result + (priority != null ? priority.hashCode() : 0);
            result = 31 * result + (increaseRetryCount ? 1 : 0);
            result = 31 * result + (modifyUserId != null ? modifyUserId.hashCode() : 0);
            result = 31 * result + (managerMessage != null ? managerMessage.hashCode() : 0);
            return result;
        }
    }

    public static class JobUpdateBuilder {
        private UUID jobUUID;
        private JobStatus status;
        private JobPriority priority;
        private Set<JobStatus.StatusCode> expectedStatusCode;
        private boolean increaseRetryCount;
        private String modifyUserId;
        private String managerMessage;


        /**
         * Each setter overwrites the earlier value, so the last call wins. Build can be called
         * more than once, and each call creates a separate JobUpdate from the current values.
         */
        public JobUpdateBuilder setJobUUID(UUID jobUUID) {
            this.jobUUID = jobUUID;
            return this;
        }

        public JobUpdateBuilder setStatus(JobStatus status) {
            this.status = status;
            return this;
        }

        public JobUpdateBuilder setManagerMessage(String message) {
            this.managerMessage = message;
            return this;
        }

        public JobUpdateBuilder setPriority(JobPriority priority) {
            this.priority = priority;
            return this;
        }

        public JobUpdateBuilder setExpectedStatusCodes(Set<JobStatus.StatusCode> expectedStatusCodes) {
            this.expectedStatusCode = expectedStatusCodes;
            return this;
        }

        public JobUpdateBuilder setIncreaseRetryCount(boolean increaseRetryCount) {
            this.increaseRetryCount = increaseRetryCount;
            return this;
        }

        public JobUpdateBuilder setModifyUserId(String modifyUserId) {
            this.modifyUserId = modifyUserId;
            return this;
        }
        public JobUpdate build() {
            // The argument order differs from the field order: the manager message comes before
            // priority, matching the constructor's signature.
            return new JobUpdate(jobUUID, status, expectedStatusCode, managerMessage, priority, increaseRetryCount, modifyUserId);
        }
    }
} // class
