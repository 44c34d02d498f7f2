/*
 * Region observer that forwards HBase region lifecycle, flush, compaction, split, close, put,
 * delete and WAL-replay hooks to a pluggable RegionIndexPolicy that maintains the secondary index.
 * start reads the table's index metadata once; when there is none, every hook does nothing and the
 * region runs as an unindexed one. When metadata exists, start instantiates the policy class it
 * names by reflection, hands synchronous policies the region server's ZooKeeper watcher, and
 * starts the policy; every later hook relies on both fields set there. On indexed tables,
 * conditional writes, increments and appends are refused. Policy failures are wrapped in
 * IOException, except in the open and close hooks, which declare no checked exception and only log
 * them.
 */
package org.apache.hadoop.hbase.search;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionFlushObserver;
import org.apache.hadoop.hbase.coprocessor.SplittableRegionObserver;
import org.apache.hadoop.hbase.coprocessor.WALRestoreFlushObserver;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.WritableByteArrayComparable;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;
import org.apache.hadoop.hbase.ipc.ProtocolSignature;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.regionserver.wal.HLogKey;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.search.index.RegionIndexPolicy;
import org.apache.hadoop.hbase.search.index.SynchronousRegionIndexPolicy;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Region-level coprocessors only for the secondary index
 */
public class LuceneRegionCoprocessor implements CoprocessorProtocol, SplittableRegionObserver,
                                    WALRestoreFlushObserver, RegionFlushObserver {

  private static final Log    LOG                  = LogFactory
                                                       .getLog(LuceneRegionCoprocessor.class);

  /**
   * Built in start only when indexMetadata is non-null. Every hook checks indexMetadata before
   * touching it, so it is never dereferenced for an unindexed table.
   */
  private RegionIndexPolicy   regionIndexPolicy    = null;

  /**
   * Null means the table is not indexed, and this null check gates every forwarding hook. It is
   * assigned once in start, so later changes to the table descriptor are not seen by this
   * instance.
   */
  private IndexMetadata       indexMetadata        = null;

  /**
   * Returned by getProtocolVersion whatever client version is passed in, and used again in the
   * protocol signature.
   */
  public static final long    VERSION              = 1L;

  @Override
  public long getProtocolVersion(String protocol, long clientVersion) throws IOException {
    return VERSION;
  }

  @Override
  public ProtocolSignature getProtocolSignature(String protocol, long clientVersion,
                                                int clientMethodsHash) throws IOException {
    // The signature carries only the version and no method hashes.
    return new ProtocolSignature(VERSION, null);
  }

  @Override
  public void start(CoprocessorEnvironment env) throws IOException {
    HRegion region = ((RegionCoprocessorEnvironment) env).getRegion();
    // Metadata comes from the descriptor of the region's table. A null result skips all setup, so
    // regionIndexPolicy stays null.
    indexMetadata = IndexUtils.getIndexMetadata(region.getTableDesc());
    if (indexMetadata != null) {
      try {
        LOG.info("The LuceneRegionCoprocessor for region[" + region.getRegionNameAsString()
                 + "] is started!");
        String regionIndexPolicyClassName = indexMetadata.getRegionIndexPolicy();
        // The class name comes from the stored metadata, so the class must be on the region
        // server's classpath and have a public no-argument constructor. A missing class or a class
        // that is not a RegionIndexPolicy is caught below and fails start.
        regionIndexPolicy = (RegionIndexPolicy) Class.forName(regionIndexPolicyClassName)
            .newInstance();
        // The ZooKeeper watcher is injected before start(region) is called, so a synchronous
        // policy already has it while starting.
        if (regionIndexPolicy instanceof SynchronousRegionIndexPolicy) {
          ((SynchronousRegionIndexPolicy) regionIndexPolicy)
              .setZooKeeperWatcher(((RegionCoprocessorEnvironment) env).getRegionServerServices()
                  .getZooKeeper());
        }
        regionIndexPolicy.start(region);
      } catch (Throwable e) {
        LOG.error("Failed to execute the start method in the LuceneRegionCoprocessor!", e);
        // Catching Throwable also wraps Errors, and the coprocessor start fails with an
        // IOException.
        throw new IOException(e);
      }
    }
  }

  @Override
  public void stop(CoprocessorEnvironment env) throws IOException {
    HRegion region = ((RegionCoprocessorEnvironment) env).getRegion();
    // For an unindexed table no policy was created, so nothing is stopped.
    if (indexMetadata != null) {
      try {
        LOG.info("The LuceneRegionCoprocessor for region[" + region.getRegionNameAsString()
                 + "] is stopped!");
        regionIndexPolicy.stop(region);
      } catch (Throwable e) {
        LOG.error("Failed to execute the stop method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  @Override
  public void preOpen(ObserverContext<RegionCoprocessorEnvironment> c) {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The preOpen in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.preOpen(region);
      } catch (Throwable e) {
        LOG.error("Failed to execute the preOpen method in the LuceneRegionCoprocessor!", e);
      }
    }
  }

  @Override
  public void postOpen(ObserverContext<RegionCoprocessorEnvironment> c) {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The postOpen in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.postOpen(region);
      } catch (Throwable e) {
        LOG.error("Failed to execute the postOpen method in the LuceneRegionCoprocessor!", e);
      }
    }
  }

  /**
   * No work happens before a flush; the policy is involved only through onFlush and postFlush.
   */
  @Override
  public void preFlush(ObserverContext<RegionCoprocessorEnvironment> c) throws IOException {
  }

  /**
   * Hook from RegionFlushObserver. A policy failure is rethrown as an IOException, so it reaches
   * the flush in progress.
   */
  @Override
  public void onFlush(ObserverContext<RegionCoprocessorEnvironment> c) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The onFlush in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.onFlush(region);
      } catch (Throwable e) {
        LOG.error("Failed to execute the onFlush method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  @Override
  public void postFlush(ObserverContext<RegionCoprocessorEnvironment> c) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The postFlush in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.postFlush(region);
      } catch (Throwable e) {
        LOG.error("Failed to execute the postFlush method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  /**
   * Compaction file selection is left unchanged; the policy sees compactions only through
   * preCompact and postCompact.
   */
  @Override
  public void preCompactSelection(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
                                  List<StoreFile> candidates) throws IOException {
  }

  @Override
  public void postCompactSelection(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
                                   ImmutableList<StoreFile> selected) {
  }

  /**
   * For an indexed table, the compaction reads through whatever scanner the policy returns, which
   * may wrap or replace the given one.
   */
  @Override
  public InternalScanner preCompact(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
                                    InternalScanner scanner) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The preCompact in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        return regionIndexPolicy.preCompact(region, store, scanner);
      } catch (Throwable e) {
        LOG.error("Failed to execute the preCompact method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
    // For an unindexed table, returning the incoming scanner leaves the compaction input
    // untouched.
    return scanner;
  }

  /**
   * resultFile is the store file produced by the compaction and is passed to the policy together
   * with its store.
   */
  @Override
  public void postCompact(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
                          StoreFile resultFile) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The postCompact in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.postCompact(region, store, resultFile);
      } catch (Throwable e) {
        LOG.error("Failed to execute the postCompact method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  @Override
  public void preSplit(ObserverContext<RegionCoprocessorEnvironment> c) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The preSplit in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.preSplit(region);
      } catch (Throwable e) {
        LOG.error("Failed to execute the preSplit method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  /**
   * Passes the parent region and both daughter regions, so the policy can act on each daughter's
   * index.
   */
  @Override
  public void onSplit(ObserverContext<RegionCoprocessorEnvironment> c, HRegion left, HRegion right)
      throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The onSplit in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.onSplit(region, left, right);
      } catch (Throwable e) {
        LOG.error("Failed to execute the onSplit method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  @Override
  public void postSplit(ObserverContext<RegionCoprocessorEnvironment> c, HRegion left,
                        HRegion right) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The postSplit in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.postSplit(region, left, right);
      } catch (Throwable e) {
        LOG.error("Failed to execute the postSplit method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  /**
   * The abortRequested flag is passed through unchanged. Failures are only logged because the hook
   * declares no checked exception, so the close is not blocked.
   */
  @Override
  public void preClose(ObserverContext<RegionCoprocessorEnvironment> c, boolean abortRequested) {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The preClose in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.preClose(region, abortRequested);
      } catch (Throwable e) {
        LOG.error("Failed to execute the preClose method in the LuceneRegionCoprocessor!", e);
      }
    }
  }

  @Override
  public void postClose(ObserverContext<RegionCoprocessorEnvironment> c, boolean abortRequested) {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The postClose in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.postClose(region, abortRequested);
      } catch (Throwable e) {
        LOG.error("Failed to execute the postClose method in the LuceneRegionCoprocessor!", e);
      }
    }
  }

  /**
   * Read paths are not intercepted; this class does not use the index to change gets or scans.
   */
  @Override
  public void preGetClosestRowBefore(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                     byte[] family, Result result) throws IOException {
  }

  @Override
  public void postGetClosestRowBefore(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                      byte[] family, Result result) throws IOException {
  }

  @Override
  public void preGet(ObserverContext<RegionCoprocessorEnvironment> c, Get get, List<KeyValue> result)
      throws IOException {
  }

  @Override
  public void postGet(ObserverContext<RegionCoprocessorEnvironment> c, Get get,
                      List<KeyValue> result) throws IOException {
  }

  /**
   * Returns the incoming flag unchanged.
   */
  @Override
  public boolean preExists(ObserverContext<RegionCoprocessorEnvironment> c, Get get, boolean exists)
      throws IOException {
    return exists;
  }

  @Override
  public boolean postExists(ObserverContext<RegionCoprocessorEnvironment> c, Get get,
                            boolean exists) throws IOException {
    return exists;
  }

  /**
   * Unlike the lifecycle hooks, the per-write hooks log nothing on success. A policy failure
   * surfaces as an IOException from the put.
   */
  @Override
  public void prePut(ObserverContext<RegionCoprocessorEnvironment> c, Put put, WALEdit edit,
                     boolean writeToWAL) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        regionIndexPolicy.prePut(region, put, edit, writeToWAL);
      } catch (Throwable e) {
        LOG.error("Failed to execute the prePut method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  @Override
  public void postPut(ObserverContext<RegionCoprocessorEnvironment> c, Put put, WALEdit edit,
                      boolean writeToWAL) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        regionIndexPolicy.postPut(region, put, edit, writeToWAL);
      } catch (Throwable e) {
        LOG.error("Failed to execute the postPut method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  /**
   * No work happens before a delete; the policy is told about deletes only in postDelete.
   */
  @Override
  public void preDelete(ObserverContext<RegionCoprocessorEnvironment> c, Delete delete,
                        WALEdit edit, boolean writeToWAL) throws IOException {
  }

  /**
   * The policy receives the Delete together with its WAL edit and WAL flag.
   */
  @Override
  public void postDelete(ObserverContext<RegionCoprocessorEnvironment> c, Delete delete,
                         WALEdit edit, boolean writeToWAL) throws IOException {
    HRegion region = c.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        regionIndexPolicy.postDelete(region, delete, edit, writeToWAL);
      } catch (Throwable e) {
        LOG.error("Failed to execute the postDelete method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  /**
   * DoNotRetryIOException stops the client from retrying, because a conditional put on an indexed
   * table is refused every time. Unindexed tables get the incoming result back.
   */
  @Override
  public boolean preCheckAndPut(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                                WritableByteArrayComparable comparator, Put put, boolean result)
      throws IOException {
    if (indexMetadata != null) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return result;
  }

  @Override
  public boolean postCheckAndPut(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                 byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                                 WritableByteArrayComparable comparator, Put put, boolean result)
      throws IOException {
    // A refused check-and-put never reaches this hook, so it only passes the result on.
    return result;
  }

  /**
   * Conditional deletes on indexed tables are refused for good, just like check-and-put.
   */
  @Override
  public boolean preCheckAndDelete(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                   byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                                   WritableByteArrayComparable comparator, Delete delete,
                                   boolean result) throws IOException {
    if (indexMetadata != null) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return result;
  }

  @Override
  public boolean postCheckAndDelete(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                    byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                                    WritableByteArrayComparable comparator, Delete delete,
                                    boolean result) throws IOException {
    return result;
  }

  /**
   * Single-column increments are refused on indexed tables; for unindexed tables the amount is
   * returned as passed in.
   */
  @Override
  public long preIncrementColumnValue(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                      byte[] family, byte[] qualifier, long amount,
                                      boolean writeToWAL) throws IOException {
    if (indexMetadata != null) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return amount;
  }

  @Override
  public long postIncrementColumnValue(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                       byte[] family, byte[] qualifier, long amount,
                                       boolean writeToWAL, long result) throws IOException {
    return result;
  }

  /**
   * Appends are refused on indexed tables, and unindexed tables get null from this hook.
   */
  @Override
  public Result preAppend(ObserverContext<RegionCoprocessorEnvironment> c, Append append)
      throws IOException {
    if (indexMetadata != null) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return null;
  }

  @Override
  public Result postAppend(ObserverContext<RegionCoprocessorEnvironment> c, Append append,
                           Result result) throws IOException {
    return result;
  }

  /**
   * Multi-column increments are refused on indexed tables, like appends.
   */
  @Override
  public Result preIncrement(ObserverContext<RegionCoprocessorEnvironment> c, Increment increment)
      throws IOException {
    if (indexMetadata != null) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return null;
  }

  @Override
  public Result postIncrement(ObserverContext<RegionCoprocessorEnvironment> c, Increment increment,
                              Result result) throws IOException {
    return result;
  }

  /**
   * Scanner hooks return the given scanner or flag unchanged and add no index filtering.
   */
  @Override
  public RegionScanner preScannerOpen(ObserverContext<RegionCoprocessorEnvironment> c, Scan scan,
                                      RegionScanner s) throws IOException {
    return s;
  }

  @Override
  public RegionScanner postScannerOpen(ObserverContext<RegionCoprocessorEnvironment> c, Scan scan,
                                       RegionScanner s) throws IOException {
    return s;
  }

  @Override
  public boolean preScannerNext(ObserverContext<RegionCoprocessorEnvironment> c, InternalScanner s,
                                List<Result> result, int limit, boolean hasNext) throws IOException {
    return hasNext;
  }

  @Override
  public boolean postScannerNext(ObserverContext<RegionCoprocessorEnvironment> c,
                                 InternalScanner s, List<Result> result, int limit, boolean hasNext)
      throws IOException {

    return hasNext;
  }

  @Override
  public void preScannerClose(ObserverContext<RegionCoprocessorEnvironment> c, InternalScanner s)
      throws IOException {
  }

  @Override
  public void postScannerClose(ObserverContext<RegionCoprocessorEnvironment> c, InternalScanner s)
      throws IOException {
  }

  /**
   * An empty WAL edit is skipped, so the policy only sees replayed edits that contain data.
   */
  @Override
  public void preWALRestore(ObserverContext<RegionCoprocessorEnvironment> ctx, HRegionInfo info,
                            HLogKey logKey, WALEdit logEdit) throws IOException {
    HRegion region = ctx.getEnvironment().getRegion();
    if (indexMetadata != null && !logEdit.isEmpty()) {
      try {
        regionIndexPolicy.preWALRestore(region, info, logKey, logEdit);
      } catch (Throwable e) {
        LOG.error("Failed to execute the preWALRestore method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }

  /**
   * Nothing is done after each replayed edit; the policy's replay handling lies in preWALRestore
   * and the flush hooks.
   */
  @Override
  public void postWALRestore(ObserverContext<RegionCoprocessorEnvironment> ctx, HRegionInfo info,
                             HLogKey logKey, WALEdit logEdit) throws IOException {
  }

  /**
   * Bulk-loaded files are not passed to the policy by this class.
   */
  @Override
  public void preBulkLoadHFile(ObserverContext<RegionCoprocessorEnvironment> ctx,
                               List<Pair<byte[], String>> familyPaths) throws IOException {
  }

  /**
   * Returns the load outcome unchanged.
   */
  @Override
  public boolean postBulkLoadHFile(ObserverContext<RegionCoprocessorEnvironment> ctx,
                                   List<Pair<byte[], String>> familyPaths, boolean hasLoaded)
      throws IOException {
    return hasLoaded;
  }

  /**
   * Hook from WALRestoreFlushObserver, called before the flush tied to WAL replay; a policy
   * failure is rethrown as an IOException.
   */
  @Override
  public void preFlushWALRestore(ObserverContext<RegionCoprocessorEnvironment> ctx)
      throws IOException {
    HRegion region = ctx.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The preFlushWALRestore in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.preFlushWALRestore(region);
      } catch (Throwable e) {
        LOG.error("Failed to execute the preFlushWALRestore method in the LuceneRegionCoprocessor!",
            e);
        throw new IOException(e);
      }
    }
  }

  /**
   * Counterpart of preFlushWALRestore, called after that flush, with the same logging and error
   * wrapping.
   */
  @Override
  public void postFlushWALRestore(ObserverContext<RegionCoprocessorEnvironment> ctx)
      throws IOException {
    HRegion region = ctx.getEnvironment().getRegion();
    if (indexMetadata != null) {
      try {
        LOG.info("The postFlushWALRestore in the LuceneRegionCoprocessor for region["
                 + region.getRegionNameAsString() + "] is called!");
        regionIndexPolicy.postFlushWALRestore(region);
      } catch (Throwable e) {
        LOG.error(
          "Failed to execute the postFlushWALRestore method in the LuceneRegionCoprocessor!", e);
        throw new IOException(e);
      }
    }
  }
}
