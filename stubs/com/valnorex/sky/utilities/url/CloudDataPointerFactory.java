/*
 * Stand-in for the maker's cloud storage pointer library (com.valnorex.sky.utilities.url), which
 * is not served here: reads the text form of a pointer back.
 */
package com.valnorex.sky.utilities.url;

public final class CloudDataPointerFactory {

  private CloudDataPointerFactory() {
  }

  /**
   * Parses "s3://bucket/key" (the key may be empty); any other text is refused.
   */
  public static CloudDataPointer parse(String url) {
    if (url == null || !url.startsWith(S3DataPointer.SCHEME)) {
      throw new IllegalArgumentException("Not a cloud data pointer: " + url);
    }
    String path = url.substring(S3DataPointer.SCHEME.length());
    int slash = path.indexOf('/');
    String bucket = slash < 0 ? path : path.substring(0, slash);
    if (bucket.isEmpty()) {
      throw new IllegalArgumentException("No bucket in cloud data pointer: " + url);
    }
    return new S3DataPointer(bucket, slash < 0 ? "" : path.substring(slash + 1));
  }
}
