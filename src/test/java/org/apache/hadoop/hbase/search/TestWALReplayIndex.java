/*
 * Checks that rows whose index is lost when their region server aborts are indexed again from the
 * write-ahead log replay when another server reopens the region. A region observer, added to the
 * configured coprocessors, counts the replayed edits and the flushes around the end of replay, but
 * only for regions of table "wal". The test aborts the server, deletes the region's index
 * directory, starts a new server, and then compares the hook counts and a search hit count with
 * the two rows it wrote. The counters are static and never reset, so the expected counts assume
 * this is the only replay of "wal" in the run.
 */
package org.apache.hadoop.hbase.search;

import static org.apache.hadoop.hbase.search.IndexTestCluster.FAMILY;
import static org.apache.hadoop.hbase.search.IndexTestCluster.metadata;
import static org.apache.hadoop.hbase.search.IndexTestCluster.search;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.WALRestoreFlushObserver;
import org.apache.hadoop.hbase.regionserver.wal.HLogKey;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.search.IndexSearcher.SearchMode;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Edits replayed from the write-ahead log when a region opens are indexed again, and the flush
 * that ends the replay commits them (the region stand-in calls pre/postFlushWALRestore).
 */
public class TestWALReplayIndex {
  /**
   * Shared by every test in the class; setUp must edit its configuration before it starts.
   */
  private static final IndexTestCluster cluster = new IndexTestCluster();

  /**
   * Counts the replay hooks called for the table "wal".
   */
  public static class ReplayHooks extends BaseRegionObserver implements WALRestoreFlushObserver {
    /**
     * Incremented once per replayed edit, so the two puts should give 2.
     */
    static final AtomicInteger restored = new AtomicInteger();
    static final AtomicInteger preFlushes = new AtomicInteger();
    static final AtomicInteger postFlushes = new AtomicInteger();

    private static void count(ObserverContext<RegionCoprocessorEnvironment> c,
        AtomicInteger counter) {
      // Filtering on the table name keeps other regions reopened on the same server from changing
      // the counts.
      if (c.getEnvironment().getRegion().getTableDesc().getNameAsString().equals("wal")) {
        counter.incrementAndGet();
      }
    }

    @Override
    public void preWALRestore(ObserverContext<RegionCoprocessorEnvironment> c, HRegionInfo info,
        HLogKey logKey, WALEdit logEdit) {
      count(c, restored);
    }

    @Override
    public void preFlushWALRestore(ObserverContext<RegionCoprocessorEnvironment> c) {
      count(c, preFlushes);
    }

    @Override
    public void postFlushWALRestore(ObserverContext<RegionCoprocessorEnvironment> c) {
      count(c, postFlushes);
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    Configuration conf = cluster.getUtil().getConfiguration();
    // Appending keeps the region coprocessors already configured. It must happen before
    // cluster.start so every region loads this observer.
    conf.set("hbase.coprocessor.region.classes", conf.get("hbase.coprocessor.region.classes")
        + "," + ReplayHooks.class.getName());
    cluster.start();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    cluster.stop();
  }

  @Test
  public void testReplayedEditsAreIndexed() throws Exception {
    HTable table = cluster.createTable("wal", metadata(SearchMode.LastCommit, "name"));
    for (String row : new String[] { "r1", "r2" }) {
      table.put(new Put(Bytes.toBytes(row)).add(FAMILY, Bytes.toBytes("name"),
        Bytes.toBytes("ann")));
    }
    // The first region location is the region whose index directory is deleted after the abort.
    HRegionInfo region = table.getRegionLocations().keySet().iterator().next();

    MiniHBaseCluster hbase = cluster.getUtil().getMiniHBaseCluster();
    // After the abort the two puts are still in the write-ahead log, so whichever server opens the
    // region next must replay them through preWALRestore.
    hbase.abortRegionServer(0);
    hbase.waitOnRegionServer(0);
    // The abort's region close committed the index, which a crash would not do. The index goes
    // before a new server can reopen the region, so only the replay can index the rows again.
    FileUtil.fullyDelete(new File(IndexUtils.getRegionIndexPath(region,
      cluster.getUtil().getConfiguration())));
    // Opening the region on this server replays the two edits and ends the replay with one flush,
    // which is wrapped by preFlushWALRestore and postFlushWALRestore.
    hbase.startRegionServer();

    // The client retries the get until the region is back online, so the hook counts below are
    // read only after the reopen has finished.
    assertEquals("ann", Bytes.toString(table.get(new Get(Bytes.toBytes("r2"))).value()));
    assertEquals(2, ReplayHooks.restored.get());
    assertEquals(1, ReplayHooks.preFlushes.get());
    assertEquals(1, ReplayHooks.postFlushes.get());
    // Two hits can only come from the replay, because the index directory was empty before the
    // region reopened.
    assertEquals(2, search(table, "r1", new MatchQueryExpression("name", "ann"), null)
        .getTotalHits());
  }
}
