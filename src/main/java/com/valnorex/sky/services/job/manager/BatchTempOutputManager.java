/*
 * Maps batches to per-batch folders under one S3 temp output folder, deletes a batch folder's
 * files through the persistence port, and lists which batch ids still have files there. The base
 * folder is parsed once at construction. Each batch folder is that base plus the batch UUID and a
 * slash, and listBatchesWithTempOutput reverses that layout by reading the first path segment
 * after the base key. JobDataRetention uses the listing to find candidate batches, then calls
 * cleanupTempBatchOutput for the finished ones.
 */
package com.valnorex.sky.services.job.manager;

import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.Job;
import com.valnorex.sky.services.job.manager.ports.JobPersistencePort;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BatchTempOutputManager {

  private static final Log LOGGER = LogFactory.getLog(BatchTempOutputManager.class);

  private final JobPersistencePort persistence;
  private final S3DataPointer s3TempBatchOutputFolder;

  @Autowired
  public BatchTempOutputManager(
      @Value("${sky.jobtempbatchoutputbucketname:s3://batch-output.example/${sky.user.name}/temp-batch-output/}")
          String s3TempBatchOutputFolder, JobPersistencePort persistence) {
    this(CloudDataPointerFactory.parse(s3TempBatchOutputFolder), persistence);
  }

  public BatchTempOutputManager(CloudDataPointer s3TempBatchOutputFolder,
      JobPersistencePort persistence) {
    this.persistence = persistence;
    // The cast throws ClassCastException at construction if the parsed pointer is not an
    // S3DataPointer.
    this.s3TempBatchOutputFolder = (S3DataPointer) s3TempBatchOutputFolder;
  }

  public CloudDataPointer getTempOutputFolderForJob(Job job) {
    // Jobs with no batch id get null instead of a folder, so callers must check the result for
    // null.
    return job.getBatchId() != null ? getTempOutputFolderForBatch(job.getBatchId()) : null;
  }

  public CloudDataPointer getTempOutputFolderForBatch(UUID batchId) {
    // The trailing slash makes the result a folder prefix: for base key k the batch folder key is
    // k followed by the UUID string and a slash.
    return s3TempBatchOutputFolder.append(batchId.toString() + "/");
  }

  public void cleanupTempBatchOutput(Batch batch) {
    CloudDataPointer tempFolder = getTempOutputFolderForBatch(batch.getId());
    // Deletes by prefix through the port, so the files removed are those whose location begins
    // with this batch folder.
    persistence.deleteJobOutputFilesStartingWith(tempFolder);
  }

  /**
   * Returns a list of all batches that needs to be verified for temp output. The method may return
   * some batches that are not yet done, but will never miss a batch that is done and not cleaned
   * up.
   */
  public Set<UUID> listBatchesWithTempOutput() {
    String pathTempOutputFolder = s3TempBatchOutputFolder.getKey(); // something like
    // "79bfad78-899c-46dc-9e81-b3dd188afba4/temp-batch-output/"

    List<String> s3Keys = persistence.listJobOutputFilesStartingWith(s3TempBatchOutputFolder);
    Set<UUID> batchIds = new HashSet<>();

    // Takes the part of a key after the base key and returns the UUID named by its first segment,
    // or null. For example "<uuid>/part-0" yields that UUID, while "notes.txt" (no slash) or
    // "tmp/x" (a segment the validator rejects) yields null.
    Function<String, UUID> extractBatchId = batchSpecificFile -> {
      int index = batchSpecificFile.indexOf("/");
      if (index >= 0) {
        String id = batchSpecificFile.substring(0, index);
        if (UUIDValidator.isValidId(id)) {
          return UUID.fromString(id);
        } else {
          // not a directory name for batch
          return null;
        }
      } else {
        // not a directory name for batch
        return null;
      }
    };

    // Many files of one batch collapse into a single id because the result is a Set.
    for (String key : s3Keys) {
      // Every listed key is expected to begin with the base key. One that does not aborts the
      // whole listing with IllegalStateException, which the retention run does not catch.
      if (key.startsWith(pathTempOutputFolder)) {
        UUID batchId = extractBatchId.apply(key.substring(pathTempOutputFolder.length()));
        if (batchId != null) {
          batchIds.add(batchId);
        } else {
          // Stray keys that are not inside a UUID-named folder are only logged, so they do not
          // stop the listing.
          LOGGER.warn("Found key in S3 job temp output that does not belong to a batch: " + key);
        }
      } else {
        throw new IllegalStateException(
            "S3 key is not part of path for temp batch files: key=" + key + " path="
                + pathTempOutputFolder);
      }
    }

    return batchIds;
  }
}
