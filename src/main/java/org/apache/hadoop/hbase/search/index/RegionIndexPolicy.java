package org.apache.hadoop.hbase.search.index;

import java.io.IOException;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.regionserver.wal.HLogKey;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.search.IndexException;

/**
 * Keeps the Lucene index of one region in step with the region: LuceneRegionCoprocessor hands
 * each of its region hooks to the policy named in the table's index metadata.
 */
public interface RegionIndexPolicy {
  void start(HRegion region) throws IndexException;

  void stop(HRegion region) throws IndexException;

  void preOpen(HRegion region) throws IndexException;

  void postOpen(HRegion region) throws IndexException;

  void preFlush(HRegion region) throws IndexException;

  /**
   * Called when the region starts a flush, before the store flush.
   */
  void onFlush(HRegion region) throws IndexException;

  void postFlush(HRegion region) throws IndexException;

  void preSplit(HRegion region) throws IndexException;

  /**
   * Called once the daughters l and r exist and before they open.
   */
  void onSplit(HRegion region, HRegion l, HRegion r) throws IndexException;

  void postSplit(HRegion region, HRegion l, HRegion r) throws IndexException;

  void preClose(HRegion region, boolean abortRequested) throws IndexException;

  void postClose(HRegion region, boolean abortRequested) throws IndexException;

  void prePut(HRegion region, Put put, WALEdit edit, boolean writeToWAL) throws IndexException;

  void postPut(HRegion region, Put put, WALEdit edit, boolean writeToWAL) throws IndexException;

  void preDelete(HRegion region, Delete delete, WALEdit edit, boolean writeToWAL)
      throws IndexException;

  void postDelete(HRegion region, Delete delete, WALEdit edit, boolean writeToWAL)
      throws IndexException;

  void preWALRestore(HRegion region, HRegionInfo info, HLogKey logKey, WALEdit logEdit)
      throws IndexException;

  void postWALRestore(HRegion region, HRegionInfo info, HLogKey logKey, WALEdit logEdit)
      throws IndexException;

  InternalScanner preCompact(HRegion region, Store store, InternalScanner scanner)
      throws IOException;

  void postCompact(HRegion region, Store store, StoreFile resultFile) throws IOException;

  /**
   * Called before the flush that ends the replay of recovered edits.
   */
  void preFlushWALRestore(HRegion region) throws IndexException;

  void postFlushWALRestore(HRegion region) throws IndexException;
}
