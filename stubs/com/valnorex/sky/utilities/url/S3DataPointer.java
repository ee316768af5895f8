/*
 * Stand-in for the maker's cloud storage pointer library (com.valnorex.sky.utilities.url), which
 * is not served here: a pointer into Amazon S3, written "s3://bucket/key".
 */
package com.valnorex.sky.utilities.url;

import java.util.Objects;

public final class S3DataPointer implements CloudDataPointer {

  static final String SCHEME = "s3://";

  private final String bucket;
  private final String key;

  public S3DataPointer(String bucket, String key) {
    this.bucket = bucket;
    this.key = key;
  }

  public String getBucket() {
    return bucket;
  }

  public String getKey() {
    return key;
  }

  @Override
  public S3DataPointer append(String suffix) {
    return new S3DataPointer(bucket, key + suffix);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    S3DataPointer that = (S3DataPointer) o;
    return bucket.equals(that.bucket) && key.equals(that.key);
  }

  @Override
  public int hashCode() {
    return Objects.hash(bucket, key);
  }

  @Override
  public String toString() {
    return SCHEME + bucket + "/" + key;
  }
}
