/*
 * Shares one cluster between two tests. The first shows that under LastCommit a put stays unseen
 * until a region flush commits the index. The second splits an 8-row NearRealTime table at r4,
 * waits until each daughter's writer is back in NoSplit, checks that the split data in ZooKeeper
 * is gone, that each daughter finds its own half and that the client finds all eight; it then sets
 * one writer to Done, refreshes its searchers and restores NoSplit.
 */
package org.apache.hadoop.hbase.search;

import static org.apache.hadoop.hbase.search.IndexTestCluster.FAMILY;
import static org.apache.hadoop.hbase.search.IndexTestCluster.metadata;
import static org.apache.hadoop.hbase.search.IndexTestCluster.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.coprocessor.search.IndexSearcherClient;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.search.IndexContext.SplitState;
import org.apache.hadoop.hbase.search.IndexSearcher.SearchMode;
import org.apache.hadoop.hbase.search.index.IndexSplitUtil;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host stand-ins of conf/hbase-site.xml: a region flush commits the index (onFlush), and a
 * requested split carries the index into both daughters (onSplit).
 */
public class TestFlushAndSplit {
  private static final IndexTestCluster cluster = new IndexTestCluster();
  /**
   * Every row written by books matches this query.
   */
  private static final MatchQueryExpression BOOKS = new MatchQueryExpression("kind", "book");

  @BeforeClass
  public static void setUp() throws Exception {
    cluster.start();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    cluster.stop();
  }

  /**
   * Rows r0 to r(rows - 1) all land in one region, since no split keys are given.
   */
  private static HTable books(String name, SearchMode mode, int rows) throws Exception {
    HTable table = cluster.createTable(name, metadata(mode, "kind"));
    for (int i = 0; i < rows; i++) {
      table.put(new Put(Bytes.toBytes("r" + i)).add(FAMILY, Bytes.toBytes("kind"),
        Bytes.toBytes("book")));
    }
    return table;
  }

  private static List<String> ids(IndexSearchResponse response) {
    List<String> ids = new ArrayList<String>();
    for (IndexSearchResponse.IndexableRecord record : response.getRecords()) {
      ids.add(record.getId());
    }
    // Sorting makes the comparison independent of hit order; single-digit rows sort as expected.
    Collections.sort(ids);
    return ids;
  }

  @Test
  public void testFlushCommitsIndex() throws Exception {
    HTable table = books("flush", SearchMode.LastCommit, 2);
    // Row "" locates the first region; before the flush nothing is committed, so no hits.
    assertEquals("[]", ids(search(table, "", BOOKS, null)).toString());
    cluster.getUtil().getHBaseAdmin().flush("flush");
    assertEquals("[r0, r1]", ids(search(table, "", BOOKS, null)).toString());
  }

  @Test
  public void testSplitCarriesIndexIntoDaughters() throws Throwable {
    HTable table = books("split", SearchMode.NearRealTime, 8);
    // The table has one region before the split; its name is kept to check the parent's split data
    // later.
    String parent = table.getRegionLocations().keySet().iterator().next().getEncodedName();
    // Splitting at r4 gives daughters holding r0..r3 and r4..r7.
    cluster.getUtil().getHBaseAdmin().split(Bytes.toBytes("split"), Bytes.toBytes("r4"));

    ZooKeeperWatcher zk = cluster.getUtil().getMiniHBaseCluster().getMaster().getZooKeeper();
    List<HRegionInfo> daughters = new ArrayList<HRegionInfo>(table.getRegionLocations().keySet());
    assertEquals(2, daughters.size());
    for (HRegionInfo daughter : daughters) {
      // The daughter's split task ends by setting its writer back to NoSplit.
      for (long end = System.currentTimeMillis() + 60000; IndexContext.current()
          .getRegionWriter(daughter.getEncodedName()).getState() != SplitState.NoSplit;) {
        // Fails the test if the writer has not returned to NoSplit within 60 seconds.
        assertEquals(true, System.currentTimeMillis() < end);
        Thread.sleep(100);
      }
      // Once the daughter's task has ended its data node must be gone.
      assertNull(IndexSplitUtil.getDaughterData(daughter.getEncodedName(), zk));
    }
    assertNull(IndexSplitUtil.getParentData(parent, zk));

    // Row "" reaches the first daughter and row "r4" the second.
    assertEquals("[r0, r1, r2, r3]", ids(search(table, "", BOOKS, null)).toString());
    assertEquals("[r4, r5, r6, r7]", ids(search(table, "r4", BOOKS, null)).toString());
    // A count of 20 leaves room for all eight hits across both daughters.
    IndexSearchResponse all = new IndexSearcherClient(table).search(BOOKS, 0, 20, null);
    assertEquals(8, all.getTotalHits());
    assertEquals("[r0, r1, r2, r3, r4, r5, r6, r7]", ids(all).toString());

    // Searchers built after a writer reached Done have no assistant; the switch to Done keeps them.
    HRegion region = cluster.getUtil().getMiniHBaseCluster().getRegions(Bytes.toBytes("split")).get(0);
    IndexContext.Writer writer =
        IndexContext.current().getRegionWriter(region.getRegionInfo().getEncodedName());
    // The state is set to Done only so the refresh can be called with it, and the call must report
    // true.
    writer.setState(SplitState.Done);
    assertEquals(true, IndexContext.current().updateRegionSearcherCachers(region, SplitState.Done));
    // Restoring NoSplit leaves the writer as before; all eight rows must still be found.
    writer.setState(SplitState.NoSplit);
    assertEquals(8, new IndexSearcherClient(table).search(BOOKS, 0, 20, null).getTotalHits());
  }
}
