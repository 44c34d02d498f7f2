package org.apache.hadoop.hbase.client;

import java.io.IOException;

/**
 * Thrown when a connection has been closed.
 */
public class ClosedConnectionException extends IOException {

  /**
   * Fixed so serialized instances stay readable across builds, since IOException is Serializable.
   */
  private static final long serialVersionUID = 8792360655678089586L;

  /** default constructor */
  public ClosedConnectionException() {
    // Leaves the detail message null.
    super();
  }

  /**
   * Constructor
   * @param message the detail message
   */
  public ClosedConnectionException(String message) {
    super(message);
  }
}
