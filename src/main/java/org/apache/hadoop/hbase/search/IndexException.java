package org.apache.hadoop.hbase.search;

import java.io.IOException;

/**
 * Thrown when the region index cannot be built, split, merged or committed.
 */
public class IndexException extends IOException {
  private static final long serialVersionUID = 1L;

  public IndexException(String message) {
    super(message);
  }

  public IndexException(String message, Throwable cause) {
    super(message, cause);
  }
}
