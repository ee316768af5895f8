/*
 * Stand-in for Amazon S3, which this machine cannot reach: an in-process object store behind the
 * SDK's AmazonS3 interface. Objects are kept in memory per bucket; only the calls that the service
 * and a job handler make are implemented.
 */
package com.valnorex.sky.stubs.aws;

import com.amazonaws.services.s3.AbstractAmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Component;

@Component
public class InMemoryAmazonS3 extends AbstractAmazonS3 {

    private static final int MAX_KEYS_PER_LISTING = 1000;

    private final Map<String, NavigableMap<String, String>> buckets = new ConcurrentHashMap<>();

    private NavigableMap<String, String> bucket(String bucketName) {
        return buckets.computeIfAbsent(bucketName, name -> new ConcurrentSkipListMap<>());
    }

    @Override
    public PutObjectResult putObject(String bucketName, String key, String content) {
        bucket(bucketName).put(key, content);
        return new PutObjectResult();
    }

    @Override
    public String getObjectAsString(String bucketName, String key) {
        String content = bucket(bucketName).get(key);
        if (content == null) {
            AmazonS3Exception e = new AmazonS3Exception("The specified key does not exist: " + key);
            e.setStatusCode(404);
            e.setErrorCode("NoSuchKey");
            throw e;
        }
        return content;
    }

    /**
     * Lists keys in order, at most 1,000 (or the request's maximum) at a time; the last key listed
     * is the continuation token of the next page.
     */
    @Override
    public ListObjectsV2Result listObjectsV2(ListObjectsV2Request request) {
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        int maxKeys = request.getMaxKeys() == null ? MAX_KEYS_PER_LISTING : Math.min(request.getMaxKeys(), MAX_KEYS_PER_LISTING);
        NavigableMap<String, String> objects = bucket(request.getBucketName());
        NavigableMap<String, String> remaining = request.getContinuationToken() == null
                ? objects.tailMap(prefix, true)
                : objects.tailMap(request.getContinuationToken(), false);

        ListObjectsV2Result result = new ListObjectsV2Result();
        result.setBucketName(request.getBucketName());
        result.setPrefix(request.getPrefix());
        for (Map.Entry<String, String> object : remaining.entrySet()) {
            if (!object.getKey().startsWith(prefix)) {
                break;
            }
            if (result.getObjectSummaries().size() == maxKeys) {
                result.setTruncated(true);
                result.setNextContinuationToken(result.getObjectSummaries().get(maxKeys - 1).getKey());
                break;
            }
            S3ObjectSummary summary = new S3ObjectSummary();
            summary.setBucketName(request.getBucketName());
            summary.setKey(object.getKey());
            summary.setSize(object.getValue().length());
            result.getObjectSummaries().add(summary);
        }
        result.setKeyCount(result.getObjectSummaries().size());
        return result;
    }

    @Override
    public void deleteObject(String bucketName, String key) {
        // As in S3, deleting a key that does not exist succeeds.
        bucket(bucketName).remove(key);
    }
}
