package org.apache.hadoop.hbase.search.query;

/**
 * Thrown when a query expression or a sort cannot be turned into a Lucene query or sort.
 */
public class IndexQueryException extends Exception {
  private static final long serialVersionUID = 1L;

  public IndexQueryException(String message) {
    super(message);
  }

  public IndexQueryException(String message, Throwable cause) {
    super(message, cause);
  }
}
