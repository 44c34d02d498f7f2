package org.apache.hadoop.hbase.search;

/**
 * Constants of the index.
 */
public final class IndexConstants {
  /**
   * The empty qualifier, which in a delete stands for the whole family.
   */
  public static final byte[] EMPTY_BYTE = new byte[0];

  private IndexConstants() {
  }
}
