package com.valnorex.sky.services.job.manager;

import java.util.UUID;

/**
 * Tells whether a string is a UUID in its canonical form, such as a batch id used as a folder
 * name.
 */
public final class UUIDValidator {

  private UUIDValidator() {
  }

  public static boolean isValidId(String id) {
    // UUID.fromString also accepts short groups like "1-1-1-1-1", so the result must read back
    // as the same text.
    try {
      return id != null && UUID.fromString(id).toString().equals(id.toLowerCase());
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}
