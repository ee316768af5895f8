-- Job store of the Job Manager. Times are epoch milliseconds. No foreign keys: the jobs of a batch
-- are inserted one by one, and a job may depend on a job inserted after it.

CREATE TABLE IF NOT EXISTS job (
  id CHAR(36) NOT NULL PRIMARY KEY,
  name VARCHAR(256) NOT NULL,
  tag VARCHAR(256) NOT NULL,
  status VARCHAR(16) NOT NULL,
  priority VARCHAR(8) NOT NULL,
  create_time BIGINT NOT NULL,
  created_by_user_id VARCHAR(255),
  modified_by_user_id VARCHAR(255),
  definition_link VARCHAR(1024) NOT NULL,
  retry_count INT NOT NULL DEFAULT 0,
  manager_message TEXT,
  archive_status VARCHAR(16) NOT NULL,
  failure_strategy VARCHAR(32),
  batch_id CHAR(36),
  batch_job_id VARCHAR(256),
  required_temp_output_folders TEXT,
  INDEX job_queue (status, priority, create_time),
  INDEX job_batch (batch_id),
  INDEX job_archive (archive_status, create_time),
  FULLTEXT INDEX job_name_text (name),
  FULLTEXT INDEX job_tag_text (tag)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A job's one execution; message holds up to 307,200 characters.
CREATE TABLE IF NOT EXISTS job_execution (
  job_id CHAR(36) NOT NULL PRIMARY KEY,
  start_time BIGINT,
  refresh_time BIGINT,
  end_time BIGINT,
  message MEDIUMTEXT,
  result_url VARCHAR(2048),
  handler_id VARCHAR(255),
  metrics TEXT,
  INDEX execution_end (end_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- job_id waits for depends_on_job_id.
CREATE TABLE IF NOT EXISTS job_dependency (
  job_id CHAR(36) NOT NULL,
  depends_on_job_id CHAR(36) NOT NULL,
  PRIMARY KEY (job_id, depends_on_job_id),
  INDEX dependency_on (depends_on_job_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- jobs maps each key of the batch submission to its job id, as JSON.
CREATE TABLE IF NOT EXISTS batch (
  id CHAR(36) NOT NULL PRIMARY KEY,
  name VARCHAR(256),
  description VARCHAR(1024),
  status VARCHAR(16) NOT NULL,
  tag VARCHAR(256),
  failure_strategy VARCHAR(16) NOT NULL,
  jobs TEXT NOT NULL,
  FULLTEXT INDEX batch_name_text (name),
  FULLTEXT INDEX batch_tag_text (tag)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS settings (
  name VARCHAR(64) NOT NULL PRIMARY KEY,
  enabled BOOLEAN NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT IGNORE INTO settings (name, enabled) VALUES ('maintenance_mode', FALSE), ('signing_required', FALSE);
