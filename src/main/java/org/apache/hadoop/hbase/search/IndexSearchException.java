package org.apache.hadoop.hbase.search;

import java.io.IOException;

/**
 * Thrown when a search on the region index fails.
 */
public class IndexSearchException extends IOException {
  private static final long serialVersionUID = 1L;

  public IndexSearchException(String message, Throwable cause) {
    super(message, cause);
  }
}
