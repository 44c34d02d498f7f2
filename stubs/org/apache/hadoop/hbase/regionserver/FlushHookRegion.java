// Host stand-in: stock HBase 0.94.1 never calls RegionFlushObserver.onFlush or
// WALRestoreFlushObserver.preFlushWALRestore/postFlushWALRestore. This region (hbase.hregion.impl in
// conf/hbase-site.xml) makes those calls where the host would.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionFlushObserver;
import org.apache.hadoop.hbase.coprocessor.WALRestoreFlushObserver;
import org.apache.hadoop.hbase.monitoring.MonitoredTask;
import org.apache.hadoop.hbase.regionserver.wal.HLog;

/**
 * A region that calls onFlush on its RegionFlushObserver coprocessors before each flush, and
 * preFlushWALRestore/postFlushWALRestore on its WALRestoreFlushObserver coprocessors around the
 * flush that ends the replay of recovered edits.
 */
public class FlushHookRegion extends HRegion {

  public FlushHookRegion(Path tableDir, HLog log, FileSystem fs, Configuration conf,
      HRegionInfo regionInfo, HTableDescriptor htd, RegionServerServices rsServices) {
    super(tableDir, log, fs, conf, regionInfo, htd, rsServices);
  }

  /**
   * onFlush starts the index commit; the stock flush then calls preFlush and postFlush, which waits
   * for that commit on this thread.
   */
  @Override
  public boolean flushcache() throws IOException {
    if (!isClosing() && !isClosed()) {
      for (RegionCoprocessorEnvironment env : observers(this, RegionFlushObserver.class)) {
        ((RegionFlushObserver) env.getInstance()).onFlush(ObserverContext.createAndPrepare(env,
            null));
      }
    }
    return super.flushcache();
  }

  /**
   * A null log marks the flush of the replayed edits (replayRecoveredEditsIfAny).
   */
  @Override
  protected boolean internalFlushcache(HLog wal, long myseqid, MonitoredTask status)
      throws IOException {
    List<RegionCoprocessorEnvironment> envs =
        wal == null ? observers(this, WALRestoreFlushObserver.class)
            : new ArrayList<RegionCoprocessorEnvironment>();
    for (RegionCoprocessorEnvironment env : envs) {
      ((WALRestoreFlushObserver) env.getInstance()).preFlushWALRestore(
          ObserverContext.createAndPrepare(env, null));
    }
    boolean result = super.internalFlushcache(wal, myseqid, status);
    for (RegionCoprocessorEnvironment env : envs) {
      ((WALRestoreFlushObserver) env.getInstance()).postFlushWALRestore(
          ObserverContext.createAndPrepare(env, null));
    }
    return result;
  }

  /**
   * The environments of the region's coprocessors that are instances of the given type.
   */
  static List<RegionCoprocessorEnvironment> observers(HRegion region, Class<?> type) {
    List<RegionCoprocessorEnvironment> envs = new ArrayList<RegionCoprocessorEnvironment>();
    RegionCoprocessorHost host = region.getCoprocessorHost();
    if (host != null) {
      for (String name : host.getCoprocessors()) {
        RegionCoprocessorEnvironment env =
            (RegionCoprocessorEnvironment) host.findCoprocessorEnvironment(name);
        if (type.isInstance(env.getInstance())) {
          envs.add(env);
        }
      }
    }
    return envs;
  }
}
