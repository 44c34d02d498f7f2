package org.apache.hadoop.hbase.blobstore;

/**
 * Constants for the blob store.
 */
public final class BlobStoreConstants {

  /**
   * Configuration key for the compaction begin date.
   */
  public static final String COMPACTION_BEGIN_DATE = "hbase.blobstore.compactions.begin";

  /**
   * The version marker is a single byte at index 0; keep LENGTH and INDEX consistent with it.
   */
  public static final byte BLOB_STORE_VERSION = 0x00;
  public static final int BLOB_STORE_VERSION_INDEX = 0;
  public static final int BLOB_STORE_VERSION_LENGTH = 1;
}
