/*
 * Implements the job store ports with NamedParameterJdbcTemplate over the job, job_execution,
 * job_dependency and batch tables, and keeps each job definition as one S3 object named after the
 * job id. Most public methods wrap their JDBC work in db, so a lost connection reaches callers as
 * PortTemporarilyUnavailableException. When a conditional update touches zero rows, the code
 * probes with requireJob to tell an unknown job apart from a failed status or handler condition.
 * Searches build their WHERE text through the Where helper, whose generated parameter names keep
 * many expressions in one query apart. Retention deletes dependency and execution rows before the
 * job rows, and batch rows last.
 */
package com.valnorex.sky.services.job.manager.adapters;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.services.job.manager.JobHasNoExecution;
import com.valnorex.sky.services.job.manager.UnknownJobException;
import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.BatchQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.Execution;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.domain.JobArchiveStatus;
import com.valnorex.sky.services.job.manager.domain.JobBuilder;
import com.valnorex.sky.services.job.manager.domain.JobDefinitionLink;
import com.valnorex.sky.services.job.manager.domain.JobLoad;
import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.services.job.manager.domain.JobQueryExpressions;
import com.valnorex.sky.services.job.manager.domain.JobQueueStatistics;
import com.valnorex.sky.services.job.manager.domain.JobStatus;
import com.valnorex.sky.services.job.manager.domain.JobStatus.StatusCode;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;
import com.valnorex.sky.services.job.manager.domain.ValueExpression;
import com.valnorex.sky.services.job.manager.domain.WhereClausePart;
import com.valnorex.sky.services.job.manager.ports.DeleteArchivedJobsInfo;
import com.valnorex.sky.services.job.manager.ports.ExecutionUpdate;
import com.valnorex.sky.services.job.manager.ports.JobPersistencePort;
import com.valnorex.sky.services.job.manager.ports.JobQueueSummaryPort;
import com.valnorex.sky.services.job.manager.ports.JobSearchParameters;
import com.valnorex.sky.services.job.manager.ports.JobSortParameters;
import com.valnorex.sky.services.job.manager.ports.JobUpdateOperation.JobUpdate;
import com.valnorex.sky.services.job.manager.ports.JobVisitor;
import com.valnorex.sky.services.job.manager.ports.JobWithExecution;
import com.valnorex.sky.services.job.manager.ports.MetricPersistencePort;
import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidSearchSortParameters;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortConditionException;
import com.valnorex.sky.services.job.manager.ports.exceptions.PortTemporarilyUnavailableException;
import com.valnorex.sky.services.job.manager.ports.handler.JobHandlerId;
import com.valnorex.sky.services.job.manager.ports.handler.JobMetrics;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Keeps jobs, executions, dependencies and batches in MariaDB, and job definitions and job output
 * files in S3. Every value is bound as a parameter.
 */
@Component
public class MariaDbJobPersistenceAdapter implements JobPersistencePort, MetricPersistencePort, JobQueueSummaryPort {

    /**
     * Jackson's ObjectMapper is thread-safe once configured, so every call shares this one for the
     * metrics and batch job maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Column list for plain job queries, always read through mapJob; a column added here needs a
     * matching read there and a matching write in insertJob.
     */
    private static final String JOB_COLUMNS = "j.id, j.name, j.tag, j.status, j.priority, j.create_time, j.created_by_user_id,"
            + " j.modified_by_user_id, j.definition_link, j.retry_count, j.manager_message, j.archive_status,"
            + " j.failure_strategy, j.batch_id, j.batch_job_id, j.required_temp_output_folders";

    /**
     * The LEFT JOIN keeps jobs without an execution row; e.job_id is aliased so
     * mapJobWithExecution can tell those rows apart, because all their execution columns come back
     * NULL.
     */
    private static final String JOB_WITH_EXECUTION = "SELECT " + JOB_COLUMNS + ", e.job_id AS execution_job_id, e.start_time,"
            + " e.refresh_time, e.end_time, e.message, e.result_url, e.handler_id, e.metrics"
            + " FROM job j LEFT JOIN job_execution e ON e.job_id = j.id";

    /**
     * Full SELECT prefix for batch queries; callers append a WHERE and an ORDER BY.
     */
    private static final String BATCH_COLUMNS = "SELECT b.id, b.name, b.description, b.status, b.tag, b.failure_strategy, b.jobs FROM batch b";

    private final NamedParameterJdbcTemplate jdbc;
    private final AmazonS3 s3;
    /**
     * Folder where each job definition is written as the job id plus .json; the property default
     * falls back to a per-user folder.
     */
    private final S3DataPointer jobDefinitionFolder;

    public MariaDbJobPersistenceAdapter(NamedParameterJdbcTemplate jdbc, AmazonS3 s3,
            @Value("${sky.jobdefinitionfolder:s3://job-definitions.example/${sky.user.name}/job-definitions/}") String jobDefinitionFolder) {
        this.jdbc = jdbc;
        this.s3 = s3;
        // The cast fails during bean creation if the configured folder is not an S3 pointer, since
        // every S3 call here needs a bucket and a key.
        this.jobDefinitionFolder = (S3DataPointer) CloudDataPointerFactory.parse(jobDefinitionFolder);
    }

    /**
     * The one place where an unreachable database becomes PortTemporarilyUnavailableException.
     * Deadlocks pass untouched, since the manager retries on them.
     */
    private static <T> T db(Supplier<T> call) throws PortTemporarilyUnavailableException {
        try {
            return call.get();
        } catch (DataAccessResourceFailureException | TransientDataAccessResourceException e) {
            throw new PortTemporarilyUnavailableException("The job database is not available", e);
        }
    }

    /**
     * Starts a parameter source with one value; callers chain addValue for the rest.
     */
    private static MapSqlParameterSource params(String name, Object value) {
        return new MapSqlParameterSource(name, value);
    }

    /**
     * Ids are stored as text, so UUID collections are turned into strings before they are bound to
     * an IN list.
     */
    private static List<String> ids(Collection<UUID> ids) {
        return ids.stream().map(UUID::toString).collect(Collectors.toList());
    }

    /**
     * Enums are stored by name, which is what valueOf expects when rows are mapped back.
     */
    private static List<String> names(Collection<? extends Enum<?>> values) {
        return values.stream().map(Enum::name).collect(Collectors.toList());
    }

    /**
     * Serialization failures become UncheckedIOException, so the helper fits inside the lambdas
     * passed to db.
     */
    private static String json(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A NULL column maps to null rather than to an error, which marks a missing metrics or jobs
     * value.
     */
    private static <T> T fromJson(String text, TypeReference<T> type) {
        try {
            return text == null ? null : MAPPER.readValue(text, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is what tells an unset time from the epoch.
     */
    private static Instant instant(ResultSet rs, String column) throws SQLException {
        long millis = rs.getLong(column);
        return rs.wasNull() ? null : Instant.ofEpochMilli(millis);
    }

    /**
     * Nullable counterpart of UUID.fromString, used for the optional batch_id column.
     */
    private static UUID uuid(String text) {
        return text == null ? null : UUID.fromString(text);
    }

    //=====================================================================
    // ROW MAPPING
    //=====================================================================

    private static Job mapJob(ResultSet rs) throws SQLException {
        // failure_strategy may be NULL; the other enum columns go straight to valueOf, which
        // throws IllegalArgumentException on a name the enum lacks.
        String failureStrategy = rs.getString("failure_strategy");
        return new JobBuilder()
                .setId(UUID.fromString(rs.getString("id")))
                .setName(rs.getString("name"))
                .setTag(rs.getString("tag"))
                .setStatus(new JobStatus(StatusCode.valueOf(rs.getString("status"))))
                .setPriority(JobPriority.valueOf(rs.getString("priority")))
                .setCreateTime(rs.getLong("create_time"))
                .setCreatedByUserId(rs.getString("created_by_user_id"))
                .setModifiedByUserId(rs.getString("modified_by_user_id"))
                .setDefinitionLink(new JobDefinitionLink(CloudDataPointerFactory.parse(rs.getString("definition_link"))))
                .setRetryCount(rs.getInt("retry_count"))
                .setManagerMessage(rs.getString("manager_message"))
                .setArchiveStatus(JobArchiveStatus.valueOf(rs.getString("archive_status")))
                .setFailureStrategy(failureStrategy == null ? null : Job.FailureStrategy.valueOf(failureStrategy))
                .setBatchId(uuid(rs.getString("batch_id")))
                .setBatchJobId(rs.getString("batch_job_id"))
                .setRequiredTempOutputFolders(rs.getString("required_temp_output_folders"))
                .build();
    }

    private static JobWithExecution mapJobWithExecution(ResultSet rs, int row) throws SQLException {
        Execution execution = null;
        // Tested on the aliased join key, because an execution row may exist with every optional
        // column still NULL, for example right after createExecution, which sets only start_time.
        if (rs.getString("execution_job_id") != null) {
            String handlerId = rs.getString("handler_id");
            Map<String, Double> metrics = fromJson(rs.getString("metrics"), new TypeReference<Map<String, Double>>() { });
            execution = new Execution(instant(rs, "refresh_time"), instant(rs, "start_time"), instant(rs, "end_time"),
                    rs.getString("message"), rs.getString("result_url"),
                    handlerId == null ? null : new JobHandlerId(handlerId),
                    metrics == null ? null : new JobMetrics(metrics));
        }
        return new JobWithExecution(mapJob(rs), execution);
    }

    private static Batch mapBatch(ResultSet rs, int row) throws SQLException {
        // The LinkedHashMap keeps the batch's job keys in the order insertBatch wrote them.
        Map<String, String> jobs = fromJson(rs.getString("jobs"), new TypeReference<LinkedHashMap<String, String>>() { });
        Map<String, UUID> jobIds = new LinkedHashMap<>();
        // Each stored text id must be a valid UUID; fromString throws IllegalArgumentException
        // otherwise.
        jobs.forEach((key, id) -> jobIds.put(key, UUID.fromString(id)));
        return new Batch(UUID.fromString(rs.getString("id")), rs.getString("name"), rs.getString("description"),
                Batch.Status.valueOf(rs.getString("status")), rs.getString("tag"),
                Batch.FailureStrategy.valueOf(rs.getString("failure_strategy")), jobIds);
    }

    /**
     * The where text must bring its own WHERE or JOIN clause, because it is appended right after
     * the table alias j.
     */
    private List<Job> queryJobs(String where, MapSqlParameterSource params) {
        return jdbc.query("SELECT " + JOB_COLUMNS + " FROM job j " + where, params, (rs, row) -> mapJob(rs));
    }

    /**
     * Used after a zero-row conditional update to tell an unknown job, which throws here, from a
     * failed condition, which the caller then reports.
     */
    private void requireJob(UUID jobId) throws UnknownJobException, PortTemporarilyUnavailableException {
        if (db(() -> jdbc.queryForObject("SELECT COUNT(*) FROM job WHERE id = :id", params("id", jobId.toString()), Integer.class)) == 0) {
            throw new UnknownJobException("No job with id " + jobId);
        }
    }

    //=====================================================================
    // JOBS
    //=====================================================================

    @Override
    public JobDefinitionLink insertJob(JobSubmission jobSubmission, String jobDefinitionJSON)
            throws IOException, PortTemporarilyUnavailableException {
        // The definition goes to S3 before any row is written, and its pointer is stored in
        // definition_link so later reads and deletes can find it.
        S3DataPointer definition = jobDefinitionFolder.append(jobSubmission.getId() + ".json");
        s3.putObject(definition.getBucket(), definition.getKey(), jobDefinitionJSON);
        JobDefinitionLink link = new JobDefinitionLink(definition);

        Set<String> folders = jobSubmission.getRequiredOutputFoldersForDependentJobs();
        // A new job starts as CREATED and NOT_ARCHIVED, with retry count 0 and no manager message;
        // the output folders are joined into one text column with the separator JobBuilder
        // defines.
        MapSqlParameterSource job = params("id", jobSubmission.getId().toString())
                .addValue("name", jobSubmission.getName())
                .addValue("tag", jobSubmission.getTag())
                .addValue("status", StatusCode.CREATED.name())
                .addValue("priority", jobSubmission.getPriority().name())
                .addValue("createTime", jobSubmission.getCreateTime())
                .addValue("user", jobSubmission.getUserId())
                .addValue("link", link.toString())
                .addValue("archive", JobArchiveStatus.NOT_ARCHIVED.name())
                .addValue("failureStrategy", jobSubmission.getFailureStrategy() == null ? null : jobSubmission.getFailureStrategy().name())
                .addValue("batchId", jobSubmission.getBatchId() == null ? null : jobSubmission.getBatchId().toString())
                .addValue("batchJobId", jobSubmission.getBatchJobId())
                .addValue("folders", folders == null ? null : String.join(JobBuilder.TEMP_FOLDER_SEPARATOR, folders));
        // The job row and its dependency rows are written within one db call, so a lost connection
        // in either step is reported the same way.
        db(() -> {
            jdbc.update("INSERT INTO job (id, name, tag, status, priority, create_time, created_by_user_id, modified_by_user_id,"
                    + " definition_link, retry_count, archive_status, failure_strategy, batch_id, batch_job_id, required_temp_output_folders)"
                    + " VALUES (:id, :name, :tag, :status, :priority, :createTime, :user, '', :link, 0, :archive, :failureStrategy,"
                    + " :batchId, :batchJobId, :folders)", job);
            // One row per dependency id; an empty dependency set writes only the job row.
            for (UUID dependency : jobSubmission.getDependencies()) {
                jdbc.update("INSERT INTO job_dependency (job_id, depends_on_job_id) VALUES (:id, :dependency)",
                        params("id", jobSubmission.getId().toString()).addValue("dependency", dependency.toString()));
            }
            return null;
        });
        return link;
    }

    @Override
    public Job findOldestWaitingJob(JobPriority priority) throws PortTemporarilyUnavailableException {
        // Oldest first by create time, with the id breaking ties so the pick is stable; returns
        // null when no job of that priority is waiting.
        return db(() -> queryJobs("WHERE j.status = :status AND j.priority = :priority ORDER BY j.create_time, j.id LIMIT 1",
                params("status", StatusCode.WAITING.name()).addValue("priority", priority.name()))
                .stream().findFirst().orElse(null));
    }

    @Override
    public Job findJob(UUID jobId) throws PortTemporarilyUnavailableException {
        // Returns null for an unknown id rather than throwing UnknownJobException.
        return db(() -> queryJobs("WHERE j.id = :id", params("id", jobId.toString())).stream().findFirst().orElse(null));
    }

    @Override
    public JobWithExecution findJobWithExecution(UUID jobId) throws PortTemporarilyUnavailableException {
        return db(() -> jdbc.query(JOB_WITH_EXECUTION + " WHERE j.id = :id", params("id", jobId.toString()),
                MariaDbJobPersistenceAdapter::mapJobWithExecution).stream().findFirst().orElse(null));
    }

    @Override
    public List<JobWithExecution> findJobs(Set<UUID> jobIds) throws PortTemporarilyUnavailableException {
        // An empty IN list is not valid SQL, so the empty case returns without running a query.
        if (jobIds.isEmpty()) {
            return new ArrayList<>();
        }
        return db(() -> jdbc.query(JOB_WITH_EXECUTION + " WHERE j.id IN (:ids)", params("ids", ids(jobIds)),
                MariaDbJobPersistenceAdapter::mapJobWithExecution));
    }

    @Override
    public void updateJob(JobUpdate update)
            throws PortConditionException, PortTemporarilyUnavailableException, UnknownJobException {
        // Only the fields set on the update enter the SET list, so null fields keep their stored
        // values.
        List<String> sets = new ArrayList<>();
        MapSqlParameterSource params = params("id", update.getJobUUID().toString());
        if (update.getStatus() != null) {
            sets.add("status = :status");
            params.addValue("status", update.getStatus().getStatusCode().name());
        }
        if (update.getPriority() != null) {
            sets.add("priority = :priority");
            params.addValue("priority", update.getPriority().name());
        }
        // Incremented in SQL rather than read and written back, so two concurrent updates cannot
        // lose an increment.
        if (update.getIncreaseRetryCount()) {
            sets.add("retry_count = retry_count + 1");
        }
        if (update.getModifyUserId() != null) {
            sets.add("modified_by_user_id = :modifier");
            params.addValue("modifier", update.getModifyUserId());
        }
        if (update.getManagerMessage() != null) {
            sets.add("manager_message = :managerMessage");
            params.addValue("managerMessage", update.getManagerMessage());
        }
        String where = " WHERE id = :id";
        // With expected statuses the update becomes a compare-and-set: it changes the row only
        // while its status is one of them.
        Set<StatusCode> expected = update.getExpectedStatusCode();
        if (expected != null) {
            where += " AND status IN (:expected)";
            // Since IN () is not valid SQL, an empty expected set binds one empty string, which
            // matches no enum name, so the update then changes nothing.
            params.addValue("expected", expected.isEmpty() ? List.of("") : names(expected));
        }
        String sql = "UPDATE job SET " + String.join(", ", sets) + where;
        // Zero rows means either that the job does not exist or that the status condition failed;
        // requireJob throws UnknownJobException for the first case, and otherwise the condition
        // failure is reported.
        if (db(() -> jdbc.update(sql, params)) == 0) {
            requireJob(update.getJobUUID());
            throw new PortConditionException("Job " + update.getJobUUID() + " is not in one of the statuses " + expected);
        }
    }

    @Override
    public void createExecution(UUID jobId) throws UnknownJobException, PortTemporarilyUnavailableException {
        // Checked first, so an unknown id gives UnknownJobException before any insert is tried.
        requireJob(jobId);
        // Only start_time is set, in epoch milliseconds; refresh time, end time, handler and
        // result stay NULL until updateJobExecution fills them.
        db(() -> jdbc.update("INSERT INTO job_execution (job_id, start_time) VALUES (:id, :now)",
                params("id", jobId.toString()).addValue("now", Instant.now().toEpochMilli())));
    }

    @Override
    public void deleteExecution(UUID jobId) throws PortTemporarilyUnavailableException {
        db(() -> jdbc.update("DELETE FROM job_execution WHERE job_id = :id", params("id", jobId.toString())));
    }

    @Override
    public void updateJobExecution(ExecutionUpdate execution)
            throws PortConditionException, PortTemporarilyUnavailableException, UnknownJobException, JobHasNoExecution {
        // As in updateJob, only non-null fields are written; metrics are stored as JSON text,
        // which mapJobWithExecution reads back as a map from name to number.
        List<String> sets = new ArrayList<>();
        MapSqlParameterSource params = params("id", execution.getJobId().toString());
        if (execution.getHandlerId() != null) {
            sets.add("handler_id = :handler");
            params.addValue("handler", execution.getHandlerId().getId());
        }
        if (execution.getEndTime() != null) {
            sets.add("end_time = :endTime");
            params.addValue("endTime", execution.getEndTime().toEpochMilli());
        }
        if (execution.getRefreshTime() != null) {
            sets.add("refresh_time = :refreshTime");
            params.addValue("refreshTime", execution.getRefreshTime().toEpochMilli());
        }
        if (execution.getMessage() != null) {
            sets.add("message = :message");
            params.addValue("message", execution.getMessage());
        }
        if (execution.getResultUrl() != null) {
            sets.add("result_url = :resultUrl");
            params.addValue("resultUrl", execution.getResultUrl());
        }
        if (execution.getMetrics() != null) {
            sets.add("metrics = :metrics");
            params.addValue("metrics", json(execution.getMetrics()));
        }
        // The optional conditions narrow the update to the owning handler and to a job status
        // checked on the job table.
        String where = " WHERE job_id = :id";
        if (execution.getExpectedHandlerId() != null) {
            where += " AND handler_id = :expectedHandler";
            params.addValue("expectedHandler", execution.getExpectedHandlerId().getId());
        }
        // The status lives on the job row, so it is checked through a correlated EXISTS against
        // the job table.
        if (execution.getExpectedStatusCode() != null) {
            where += " AND EXISTS (SELECT 1 FROM job WHERE job.id = job_execution.job_id AND job.status = :expectedStatus)";
            params.addValue("expectedStatus", execution.getExpectedStatusCode().name());
        }
        String sql = "UPDATE job_execution SET " + String.join(", ", sets) + where;
        // On zero rows the cause is found in this order: unknown job, then missing execution row,
        // and otherwise a handler or status mismatch.
        if (db(() -> jdbc.update(sql, params)) == 0) {
            UUID jobId = execution.getJobId();
            requireJob(jobId);
            // A separate count is needed, because requireJob only checks the job row.
            if (db(() -> jdbc.queryForObject("SELECT COUNT(*) FROM job_execution WHERE job_id = :id", params("id", jobId.toString()), Integer.class)) == 0) {
                throw new JobHasNoExecution("The job has no execution", jobId);
            }
            throw new PortConditionException("The execution of job " + jobId + " is not owned by handler "
                    + execution.getExpectedHandlerId() + " or the job is not " + execution.getExpectedStatusCode());
        }
    }

    @Override
    public void visitRunningJobsWithRefreshAge(Duration threshold, JobVisitor visitor)
            throws PortTemporarilyUnavailableException, UnknownJobException {
        // The inner join skips jobs without an execution, and a NULL refresh_time fails the
        // comparison, so only running jobs last refreshed before now minus the threshold are
        // visited; with a five minute threshold at 12:10 the cutoff is 12:05.
        List<Job> stuck = db(() -> queryJobs("JOIN job_execution e ON e.job_id = j.id WHERE j.status = :status AND e.refresh_time < :before",
                params("status", StatusCode.RUNNING.name()).addValue("before", Instant.now().minus(threshold).toEpochMilli())));
        // The visitor runs after the query has finished and outside db, so its exceptions reach
        // the caller unchanged.
        for (Job job : stuck) {
            visitor.accept(job);
        }
    }

    /**
     * Releases the dependents of the given job that are in the required status and have every
     * dependency in a final state. Example: C depends on A and B; when A reaches a final state
     * while B is still non-final, C stays where it is; once B is final too, the call for B moves
     * C.
     */
    @Override
    public void updateJobDependingOnJob(UUID jobDependencyId, StatusCode newDependentJobStatusCode, StatusCode requiredDependentStatusCode) {
        // A dependent moves once none of its dependencies is unfinished (not in a final state).
        List<String> released = jdbc.queryForList("SELECT d.job_id FROM job_dependency d JOIN job j ON j.id = d.job_id"
                + " WHERE d.depends_on_job_id = :id AND j.status = :required AND NOT EXISTS (SELECT 1 FROM job_dependency other"
                + " JOIN job o ON o.id = other.depends_on_job_id WHERE other.job_id = d.job_id AND o.status IN (:unfinished))",
                params("id", jobDependencyId.toString()).addValue("required", requiredDependentStatusCode.name())
                        .addValue("unfinished", names(StatusCode.nonFinalStates())), String.class);
        // With nothing to release the table stays untouched, and an empty IN list is avoided.
        if (!released.isEmpty()) {
            // The update repeats the required status, so a dependent whose status changed after
            // the select is left alone.
            jdbc.update("UPDATE job SET status = :new WHERE id IN (:ids) AND status = :required",
                    params("ids", released).addValue("new", newDependentJobStatusCode.name())
                            .addValue("required", requiredDependentStatusCode.name()));
        }
    }

    @Override
    public Set<UUID> findJobsDependingOnJob(UUID jobId) {
        // Duplicates collapse into the set, so a dependency stored twice still yields the
        // dependent once.
        return jdbc.queryForList("SELECT job_id FROM job_dependency WHERE depends_on_job_id = :id", params("id", jobId.toString()), String.class)
                .stream().map(UUID::fromString).collect(Collectors.toSet());
    }

    //=====================================================================
    // BATCHES
    //=====================================================================

    @Override
    public void insertBatch(Batch batch) throws PortTemporarilyUnavailableException {
        Map<String, String> jobs = new LinkedHashMap<>();
        // Job ids are written as text in a JSON object keyed by the batch's own keys, the form
        // mapBatch reads back.
        batch.getJobs().forEach((key, id) -> jobs.put(key, id.toString()));
        db(() -> jdbc.update("INSERT INTO batch (id, name, description, status, tag, failure_strategy, jobs)"
                + " VALUES (:id, :name, :description, :status, :tag, :failureStrategy, :jobs)",
                params("id", batch.getId().toString()).addValue("name", batch.getName())
                        .addValue("description", batch.getDescription()).addValue("status", batch.getStatus().name())
                        .addValue("tag", batch.getTag()).addValue("failureStrategy", batch.getFailureStrategy().name())
                        .addValue("jobs", json(jobs))));
    }

    @Override
    public Batch findBatch(UUID batchId) throws PortTemporarilyUnavailableException {
        // Returns null when no batch has the id.
        return db(() -> jdbc.query(BATCH_COLUMNS + " WHERE b.id = :id", params("id", batchId.toString()),
                MariaDbJobPersistenceAdapter::mapBatch).stream().findFirst().orElse(null));
    }

    /**
     * DONE when every job of the batch is final, WAITING while none has started (reached an
     * execution state), RUNNING otherwise. A job outside any batch (null id) has no batch status.
     */
    @Override
    public Batch.Status updatedBatchStatus(UUID batchId) throws PortTemporarilyUnavailableException {
        if (batchId == null) {
            return null;
        }
        // Only the distinct statuses matter, so the query returns at most one row per status. A
        // batch with no jobs gives an empty set, for which allMatch is true, so it becomes DONE.
        Set<StatusCode> statuses = db(() -> jdbc.queryForList("SELECT DISTINCT status FROM job WHERE batch_id = :id",
                params("id", batchId.toString()), String.class)).stream().map(StatusCode::valueOf).collect(Collectors.toSet());
        Batch.Status status;
        // The checks run in this order, so the all-final test decides DONE before the
        // execution-state test is tried.
        if (statuses.stream().allMatch(StatusCode::isFinalState)) {
            status = Batch.Status.DONE;
        } else if (statuses.stream().noneMatch(StatusCode::isExecutionState)) {
            status = Batch.Status.WAITING;
        } else {
            status = Batch.Status.RUNNING;
        }
        // The computed status is stored before it is returned, so findBatch then reads the same
        // value.
        db(() -> jdbc.update("UPDATE batch SET status = :status WHERE id = :id",
                params("id", batchId.toString()).addValue("status", status.name())));
        return status;
    }

    //=====================================================================
    // SEARCH
    //=====================================================================

    /**
     * Expands each set expression, renders it for its column and joins the parts with AND.
     */
    private static final class Where {
        /**
         * The parameters and the SQL parts grow together; the caller adds its own limit and offset
         * to params after building.
         */
        private final MapSqlParameterSource params = new MapSqlParameterSource();
        private final List<String> parts = new ArrayList<>();
        /**
         * One counter is shared by every add on this instance, so the names p1, p2 and so on stay
         * unique across columns in one query.
         */
        private int parameterCount;

        Where add(String column, ValueExpression expression) {
            if (expression != null) {
                // A set expression expands into parts that are each wrapped in parentheses and
                // then joined with AND, so an OR inside one part cannot leak into the others.
                for (ValueExpression part : expression.expand()) {
                    // The supplier hands the clause fresh parameter names on demand, as many as
                    // the clause needs.
                    WhereClausePart clause = part.createClause(column, () -> "p" + (++parameterCount));
                    parts.add("(" + clause.getSQL() + ")");
                    // Parameter names from different parts never collide, so addValues merges them
                    // without overwriting.
                    params.addValues(clause.getParameters());
                }
            }
            return this;
        }

        Where addIn(String column, Collection<? extends Enum<?>> values) {
            // An empty collection adds no condition at all, so it means no filter rather than
            // matching nothing.
            if (!values.isEmpty()) {
                String name = "p" + (++parameterCount);
                // Unlike add, all the values share one IN list under a single parameter name.
                parts.add(column + " IN (:" + name + ")");
                params.addValue(name, names(values));
            }
            return this;
        }

        /**
         * Returns empty text when there are no conditions, so callers can append the result right
         * after FROM or the join.
         */
        String sql() {
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }
    }

    @Override
    public List<JobWithExecution> searchJobAndExecution(JobQueryExpressions expressions) throws PortTemporarilyUnavailableException {
        // Users are stored by id alone, so the name and id expressions filter the same column.
        Where where = new Where()
                .add("j.id", expressions.getIdExpression())
                .add("j.batch_id", expressions.getBatchIdExpression())
                .add("j.name", expressions.getNameExpression())
                .add("j.status", expressions.getStatusExpression())
                .add("j.priority", expressions.getPriorityExpression())
                .add("j.tag", expressions.getTagExpression())
                .add("j.created_by_user_id", expressions.getSubmitUserNameExpression())
                .add("j.created_by_user_id", expressions.getSubmitUserIdExpression())
                .add("j.modified_by_user_id", expressions.getModifyUserNameExpression())
                .add("j.modified_by_user_id", expressions.getModifyUserIdExpression())
                .add("j.create_time", expressions.getSubmitTimeExpression())
                .add("j.archive_status", expressions.getArchivedExpression());
        // MariaDB's LIMIT takes the offset first; ordering by create time and then id gives a
        // fixed order, so consecutive pages over unchanged data neither overlap nor skip rows.
        String sql = JOB_WITH_EXECUTION + where.sql() + " ORDER BY j.create_time, j.id LIMIT :offset, :limit";
        where.params.addValue("limit", expressions.getLimit()).addValue("offset", expressions.getOffset());
        return db(() -> jdbc.query(sql, where.params, MariaDbJobPersistenceAdapter::mapJobWithExecution));
    }

    @Override
    public List<Batch> searchBatches(BatchQueryExpressions expressions) throws PortTemporarilyUnavailableException {
        Where where = new Where()
                .add("b.id", expressions.getIdExpression())
                .add("b.name", expressions.getNameExpression())
                .add("b.status", expressions.getStatusExpression())
                .add("b.tag", expressions.getTagExpression());
        // Batch pages are ordered by id alone, so paging is stable over unchanged data.
        String sql = BATCH_COLUMNS + where.sql() + " ORDER BY b.id LIMIT :offset, :limit";
        where.params.addValue("limit", expressions.getLimit()).addValue("offset", expressions.getOffset());
        return db(() -> jdbc.query(sql, where.params, MariaDbJobPersistenceAdapter::mapBatch));
    }

    //=====================================================================
    // QUEUE SUMMARY AND LOAD
    //=====================================================================

    @Override
    public JobQueueStatistics computeStatistics(long statsFrom, long statsTo) throws PortTemporarilyUnavailableException {
        // Covers jobs that ended between statsFrom and statsTo inclusive and are FAILED or
        // COMPLETED. Each comparison yields 1 or 0, so SUM counts the matches, and the averages
        // are in milliseconds, rounded. COALESCE turns the NULLs of an empty range into 0, so a
        // range with no jobs yields 0, 0, 0, 0.
        return db(() -> jdbc.queryForObject("SELECT COALESCE(SUM(j.status = :failed), 0) AS failed,"
                + " COALESCE(SUM(j.status = :completed), 0) AS completed,"
                + " COALESCE(AVG(e.end_time - e.start_time), 0) AS executing, COALESCE(AVG(e.start_time - j.create_time), 0) AS waiting"
                + " FROM job j JOIN job_execution e ON e.job_id = j.id"
                + " WHERE e.end_time BETWEEN :from AND :to AND j.status IN (:failed, :completed)",
                params("from", statsFrom).addValue("to", statsTo)
                        .addValue("failed", StatusCode.FAILED.name()).addValue("completed", StatusCode.COMPLETED.name()),
                (rs, row) -> new JobQueueStatistics(rs.getInt("failed"), rs.getInt("completed"),
                        Math.round(rs.getDouble("executing")), Math.round(rs.getDouble("waiting")))));
    }

    /**
     * Shared by findJobs and countJobs, so a count matches the rows a search would return before
     * its limit.
     */
    private static Where searchWhere(JobSearchParameters searchParameters) {
        return new Where().addIn("j.status", searchParameters.getStates()).addIn("j.priority", searchParameters.getPriority());
    }

    @Override
    public List<JobWithExecution> findJobs(JobSearchParameters searchParameters, JobSortParameters sortParameters, int limit)
            throws PortTemporarilyUnavailableException, InvalidSearchSortParameters {
        // Without sort parameters, results come oldest first by create time.
        String orderBy = "j.create_time";
        boolean ascending = true;
        if (sortParameters != null) {
            // Sorting by start or end time needs an execution, so every searched state must be an
            // execution state.
            if (sortParameters.getOrderBy().isExecutionProperty()
                    && !StatusCode.executionStates().containsAll(searchParameters.getStates())) {
                throw new InvalidSearchSortParameters("Cannot sort by " + sortParameters.getOrderBy()
                        + " when searching jobs in states without an execution: " + searchParameters.getStates());
            }
            // Any other sort field falls back to create time.
            orderBy = sortParameters.getOrderBy() == JobSortParameters.Field.START_TIME ? "e.start_time"
                    : sortParameters.getOrderBy() == JobSortParameters.Field.END_TIME ? "e.end_time" : "j.create_time";
            ascending = sortParameters.isAscending();
        }
        Where where = searchWhere(searchParameters);
        // The id is always the second sort key, so rows with equal times come back in a fixed
        // order.
        String sql = JOB_WITH_EXECUTION + where.sql() + " ORDER BY " + orderBy + (ascending ? " ASC" : " DESC") + ", j.id LIMIT :limit";
        where.params.addValue("limit", limit);
        return db(() -> jdbc.query(sql, where.params, MariaDbJobPersistenceAdapter::mapJobWithExecution));
    }

    @Override
    public int countJobs(JobSearchParameters searchParameters) throws PortTemporarilyUnavailableException {
        Where where = searchWhere(searchParameters);
        // There is no limit here, so the count covers every matching row.
        return db(() -> jdbc.queryForObject("SELECT COUNT(*) FROM job j" + where.sql(), where.params, Integer.class));
    }

    /**
     * Counts are read fresh on each call, so there are no increments since a last sync.
     */
    @Override
    public JobLoad findJobLoad() throws PortTemporarilyUnavailableException {
        // Only waiting and running rows are read, and each SUM counts one of the two statuses; for
        // example, 3 waiting and 2 running rows give JobLoad(3, 2, 0).
        return db(() -> jdbc.queryForObject("SELECT COALESCE(SUM(status = :waiting), 0) AS waiting, COALESCE(SUM(status = :running), 0) AS running"
                + " FROM job WHERE status IN (:waiting, :running)",
                params("waiting", StatusCode.WAITING.name()).addValue("running", StatusCode.RUNNING.name()),
                (rs, row) -> new JobLoad(rs.getInt("waiting"), rs.getInt("running"), 0)));
    }

    //=====================================================================
    // RETENTION
    //=====================================================================

    /**
     * Job definitions are one object per job, so those of deleted jobs are never used by another
     * job, whatever onlyUnusedDefinitions says.
     */
    @Override
    public int deleteStaleJobs(Instant olderThan, StatusCode status, boolean onlyUnusedDefinitions)
            throws IOException, PortTemporarilyUnavailableException {
        // The definitions are deleted before the rows, while their links are still known from the
        // loaded jobs.
        List<Job> stale = jobsCreatedBefore(status, olderThan);
        for (Job job : stale) {
            deleteJobDefinition(job.getDefinitionLink());
        }
        // Returns the number of jobs found, all of which deleteJobs removes together.
        deleteJobs(stale.stream().map(Job::getId).collect(Collectors.toList()));
        return stale.size();
    }

    @Override
    public List<Job> findStaleJobsInCreatedState(Instant limit) throws PortTemporarilyUnavailableException {
        // Stale CREATED jobs are returned, not deleted; the caller decides what to do with them.
        return jobsCreatedBefore(StatusCode.CREATED, limit);
    }

    /**
     * The comparison is strict, so a job created at exactly the given instant is kept.
     */
    private List<Job> jobsCreatedBefore(StatusCode status, Instant before) throws PortTemporarilyUnavailableException {
        return db(() -> queryJobs("WHERE j.status = :status AND j.create_time < :before",
                params("status", status.name()).addValue("before", before.toEpochMilli())));
    }

    @Override
    public void deleteJobs(List<UUID> jobIds) throws IOException, PortTemporarilyUnavailableException {
        // Skipped on an empty list, since IN () is not valid SQL.
        if (!jobIds.isEmpty()) {
            db(() -> deleteJobRows(ids(jobIds)));
        }
    }

    /**
     * Deletes the jobs with their executions and dependency rows; returns the dependency rows
     * deleted.
     */
    private int deleteJobRows(List<String> jobIds) {
        MapSqlParameterSource params = params("ids", jobIds);
        // Dependency rows are removed in both directions, so no edge is left pointing to or from a
        // deleted job; executions go before their jobs.
        int dependencies = jdbc.update("DELETE FROM job_dependency WHERE job_id IN (:ids) OR depends_on_job_id IN (:ids)", params);
        jdbc.update("DELETE FROM job_execution WHERE job_id IN (:ids)", params);
        // Returns the number of dependency rows removed, not the number of jobs, because the
        // retention summary reports it as its own figure.
        jdbc.update("DELETE FROM job WHERE id IN (:ids)", params);
        return dependencies;
    }

    @Override
    public Optional<Instant> getTimeStampForArchivableJobAtCountThreshold(int countThreshold) throws PortTemporarilyUnavailableException {
        // Returns the create time of the job just past the newest countThreshold archivable, not
        // yet archived jobs. With a threshold of 1,000 and 1,200 such jobs, LIMIT 1000, 1 picks
        // the 1,001st newest. The result is empty when there are no more than countThreshold such
        // jobs.
        return db(() -> jdbc.queryForList("SELECT create_time FROM job WHERE archive_status = :notArchived AND status IN (:archivable)"
                + " ORDER BY create_time DESC LIMIT :threshold, 1",
                params("notArchived", JobArchiveStatus.NOT_ARCHIVED.name()).addValue("archivable", archivableStates())
                        .addValue("threshold", countThreshold), Long.class))
                .stream().findFirst().map(Instant::ofEpochMilli);
    }

    /**
     * The status names that pass isArchiveable, rebuilt from the enum on each call.
     */
    private static List<String> archivableStates() {
        List<StatusCode> archivable = new ArrayList<>();
        for (StatusCode status : StatusCode.values()) {
            if (status.isArchiveable()) {
                archivable.add(status);
            }
        }
        return names(archivable);
    }

    @Override
    public int moveArchivableJobsToArchive(Instant olderThan) {
        // Marks archivable jobs created strictly before olderThan as ARCHIVED and returns how many
        // changed; the rows themselves stay in the table.
        return jdbc.update("UPDATE job SET archive_status = :archived WHERE archive_status = :notArchived"
                + " AND status IN (:archivable) AND create_time < :before",
                params("archived", JobArchiveStatus.ARCHIVED.name()).addValue("notArchived", JobArchiveStatus.NOT_ARCHIVED.name())
                        .addValue("archivable", archivableStates()).addValue("before", olderThan.toEpochMilli()));
    }

    /**
     * Keeps the newest archived jobs up to the offset. The older ones go, and with them every job,
     * execution and dependency row of their batches, and the batches themselves.
     */
    @Override
    public DeleteArchivedJobsInfo deleteOldArchivedJobsFromOffset(int offset) throws PortTemporarilyUnavailableException {
        return db(() -> {
            // Integer.MAX_VALUE as the row count makes LIMIT offset, all return every row after
            // the offset.
            MapSqlParameterSource archived = params("archived", JobArchiveStatus.ARCHIVED.name()).addValue("offset", offset)
                    .addValue("all", Integer.MAX_VALUE);
            // Newest first, so with offset 100 and 150 archived jobs the 50 oldest are chosen; the
            // id breaks ties between equal times.
            List<String> oldJobs = jdbc.queryForList("SELECT id FROM job WHERE archive_status = :archived"
                    + " ORDER BY create_time DESC, id LIMIT :offset, :all", archived, String.class);
            if (oldJobs.isEmpty()) {
                return new DeleteArchivedJobsInfo(0, 0, 0, 0);
            }
            // Finds the batches of the chosen jobs; jobs without a batch add none.
            List<String> batches = jdbc.queryForList("SELECT DISTINCT batch_id FROM job WHERE id IN (:ids) AND batch_id IS NOT NULL",
                    params("ids", oldJobs), String.class);
            // Whole batches are removed, so every job of an affected batch joins the set, even one
            // that is not archived.
            Set<String> jobs = new HashSet<>(oldJobs);
            if (!batches.isEmpty()) {
                jobs.addAll(jdbc.queryForList("SELECT id FROM job WHERE batch_id IN (:batches)", params("batches", batches), String.class));
            }
            List<String> jobIds = new ArrayList<>(jobs);
            // Counted before deleting, to split the total into archived jobs and the batch
            // companions that were not archived.
            int archivedJobs = jdbc.queryForObject("SELECT COUNT(*) FROM job WHERE id IN (:ids) AND archive_status = :archived",
                    params("ids", jobIds).addValue("archived", JobArchiveStatus.ARCHIVED.name()), Integer.class);
            // Dependency, execution and job rows go together, for old jobs and their batch
            // companions alike.
            int dependencies = deleteJobRows(jobIds);
            // Batch rows go last, after all of their jobs.
            int deletedBatches = batches.isEmpty() ? 0 : jdbc.update("DELETE FROM batch WHERE id IN (:batches)", params("batches", batches));
            // The last value is the number of deleted jobs that were not archived; for example, 60
            // deleted of which 52 were archived gives 8.
            return new DeleteArchivedJobsInfo(archivedJobs, deletedBatches, dependencies, jobIds.size() - archivedJobs);
        });
    }

    @Override
    public int countNotArchivedJobs() throws PortTemporarilyUnavailableException {
        // Both counts read the archive_status column directly at call time.
        return countJobsIn(JobArchiveStatus.NOT_ARCHIVED);
    }

    @Override
    public int countArchivedJobs() throws PortTemporarilyUnavailableException {
        return countJobsIn(JobArchiveStatus.ARCHIVED);
    }

    private int countJobsIn(JobArchiveStatus archiveStatus) throws PortTemporarilyUnavailableException {
        return db(() -> jdbc.queryForObject("SELECT COUNT(*) FROM job WHERE archive_status = :archive",
                params("archive", archiveStatus.name()), Integer.class));
    }

    //=====================================================================
    // FILES
    //=====================================================================

    @Override
    public void deleteJobDefinition(UUID jobId) throws IOException, PortTemporarilyUnavailableException {
        // An unknown id deletes nothing.
        Job job = findJob(jobId);
        if (job != null) {
            deleteJobDefinition(job.getDefinitionLink());
        }
    }

    @Override
    public void deleteJobDefinition(JobDefinitionLink jobdef) throws IOException {
        // The link must be an S3 pointer; the object is removed by its bucket and key.
        S3DataPointer definition = (S3DataPointer) jobdef.getLink();
        s3.deleteObject(definition.getBucket(), definition.getKey());
    }

    /**
     * Returns the whole keys under the folder, following S3's pages of up to 1,000 keys.
     */
    @Override
    public List<String> listJobOutputFilesStartingWith(CloudDataPointer jobOutputFiles) {
        S3DataPointer folder = (S3DataPointer) jobOutputFiles;
        // The pointer's key is used as a plain prefix of object keys.
        ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(folder.getBucket()).withPrefix(folder.getKey());
        List<String> keys = new ArrayList<>();
        ListObjectsV2Result page;
        do {
            // Each call returns one page, and its summaries hold only that page's keys.
            page = s3.listObjectsV2(request);
            for (S3ObjectSummary summary : page.getObjectSummaries()) {
                keys.add(summary.getKey());
            }
            // The next request resumes at the token of the page just read, until S3 reports that
            // the listing is complete.
            request.setContinuationToken(page.getNextContinuationToken());
        } while (page.isTruncated());
        return keys;
    }

    @Override
    public void deleteJobOutputFilesStartingWith(CloudDataPointer jobOutputFilesPointer) {
        // The deletes go to the bucket the pointer names, so the listed keys are taken as lying
        // within it.
        String bucket = ((S3DataPointer) jobOutputFilesPointer).getBucket();
        // All keys are listed first, then deleted with one request per key.
        for (String key : listJobOutputFilesStartingWith(jobOutputFilesPointer)) {
            s3.deleteObject(bucket, key);
        }
    }
}
