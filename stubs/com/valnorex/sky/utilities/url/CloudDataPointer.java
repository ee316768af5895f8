/*
 * Stand-in for the maker's cloud storage pointer library (com.valnorex.sky.utilities.url), which
 * is not served here: a pointer to an object or a folder in cloud storage.
 */
package com.valnorex.sky.utilities.url;

public interface CloudDataPointer {

  /**
   * A pointer whose path is this one's followed by the suffix, e.g. a file inside a folder.
   */
  CloudDataPointer append(String suffix);
}
