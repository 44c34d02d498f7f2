/*
 * Shares one cluster; each test creates its own table. It checks that a put is indexed only
 * through metadata columns and that a hit carries the row's cells, narrowed by an IndexScan; that
 * row and column deletes update or drop the document; what each of the three search modes shows
 * before and after a region flush; that the index survives disable and enable; and that five
 * mutations are refused with DoNotRetryIOException on an indexed table while a plain table allows
 * them.
 */
package org.apache.hadoop.hbase.search;

import static org.apache.hadoop.hbase.search.IndexTestCluster.FAMILY;
import static org.apache.hadoop.hbase.search.IndexTestCluster.metadata;
import static org.apache.hadoop.hbase.search.IndexTestCluster.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.search.IndexSearcher.SearchMode;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The region server calls LuceneRegionCoprocessor, whose policy keeps each region's index, and
 * IndexSearcherEndpoint searches it.
 */
public class TestRegionIndex {
  private static final IndexTestCluster cluster = new IndexTestCluster();

  @BeforeClass
  public static void setUp() throws Exception {
    cluster.start();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    cluster.stop();
  }

  /**
   * Arguments alternate qualifier and value: put("r1", "name", "ann") gives one cell f:name = ann;
   * an odd count fails at index i + 1.
   */
  private static Put put(String row, String... columnsAndValues) {
    Put put = new Put(Bytes.toBytes(row));
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      put.add(FAMILY, Bytes.toBytes(columnsAndValues[i]), Bytes.toBytes(columnsAndValues[i + 1]));
    }
    return put;
  }

  private static IndexSearchResponse.IndexableRecord[] find(HTable table, String field,
      String value, IndexScan scan) throws Exception {
    IndexSearchResponse.IndexableRecord[] records =
        search(table, "", new MatchQueryExpression(field, value), scan).getRecords();
    // Null records become an empty array, so callers can count zero hits.
    return records == null ? new IndexSearchResponse.IndexableRecord[0] : records;
  }

  private static List<String> ids(HTable table, String field, String value) throws Exception {
    List<String> ids = new ArrayList<String>();
    for (IndexSearchResponse.IndexableRecord record : find(table, field, value, null)) {
      ids.add(record.getId());
    }
    return ids;
  }

  private static int indexedDocs(HTable table) throws Exception {
    // Takes the first region; the tables here are not split.
    HRegionInfo region = table.getRegionLocations().keySet().iterator().next();
    return IndexContext.current().getRegionWriter(region.getEncodedName()).getIndexWriter()
        .numDocs();
  }

  @Test
  public void testPutIsIndexedWithItsCells() throws Exception {
    HTable table = cluster.createTable("put", metadata(SearchMode.NearRealTime, "name", "city"));
    table.put(put("r1", "name", "ann", "city", "paris", "note", "x"));

    IndexSearchResponse.IndexableRecord[] records = find(table, "name", "ann", null);
    assertEquals(1, records.length);
    assertEquals("r1", records[0].getId());
    // The hit carries all three cells of the row, including the unindexed "note".
    assertEquals(3, records[0].getResult().size());

    IndexScan scan = new IndexScan();
    scan.addColumn(FAMILY, Bytes.toBytes("city"));
    // The scan names only city, so the returned result holds that single cell.
    List<KeyValue> cells = find(table, "city", "paris", scan)[0].getResult().list();
    assertEquals(1, cells.size());
    assertEquals("paris", Bytes.toString(cells.get(0).getValue()));

    // r2 has only an unindexed column, so it adds no document and the count stays at one.
    table.put(put("r2", "note", "ann"));
    assertEquals(1, indexedDocs(table));
  }

  @Test
  public void testDeletes() throws Exception {
    HTable table = cluster.createTable("delete", metadata(SearchMode.NearRealTime, "name", "city"));
    table.put(put("r1", "name", "bob", "city", "rome"));
    table.put(put("r2", "name", "carl", "city", "oslo"));

    // Deleting the whole row removes r1's document.
    table.delete(new Delete(Bytes.toBytes("r1")));
    assertEquals(0, ids(table, "city", "rome").size());

    Delete name = new Delete(Bytes.toBytes("r2"));
    // Deleting r2's name column rebuilds its document: it no longer matches on name but still
    // matches on city, and r2 remains the only document.
    name.deleteColumns(FAMILY, Bytes.toBytes("name"));
    table.delete(name);
    assertEquals(0, ids(table, "name", "carl").size());
    assertEquals("[r2]", ids(table, "city", "oslo").toString());
    assertEquals(1, indexedDocs(table));
  }

  @Test
  public void testSearchModes() throws Exception {
    HTable nearRealTime = cluster.createTable("nrt", metadata(SearchMode.NearRealTime, "name"));
    HTable lastBufferFlush = cluster.createTable("lbf", metadata(SearchMode.LastBufferFlush, "name"));
    HTable lastCommit = cluster.createTable("lc", metadata(SearchMode.LastCommit, "name"));
    for (HTable table : new HTable[] { nearRealTime, lastBufferFlush, lastCommit }) {
      // Each table must be empty before its put.
      assertEquals(0, ids(table, "name", "dan").size());
      table.put(put("r1", "name", "dan"));
    }
    // Only NearRealTime shows the put before any flush.
    assertEquals(1, ids(nearRealTime, "name", "dan").size());
    assertEquals(0, ids(lastBufferFlush, "name", "dan").size());
    assertEquals(0, ids(lastCommit, "name", "dan").size());

    // A region flush commits the index (onFlush), which flushes the writer's RAM buffer.
    HBaseAdmin admin = cluster.getUtil().getHBaseAdmin();
    // After the flush both LastBufferFlush and LastCommit must see the put.
    admin.flush("lbf");
    admin.flush("lc");
    assertEquals(1, ids(lastBufferFlush, "name", "dan").size());
    assertEquals(1, ids(lastCommit, "name", "dan").size());
  }

  @Test
  public void testDisableEnableKeepsIndex() throws Exception {
    HTable table = cluster.createTable("reopen", metadata(SearchMode.LastCommit, "name"));
    table.put(put("r1", "name", "eve"));
    HBaseAdmin admin = cluster.getUtil().getHBaseAdmin();
    admin.disableTable("reopen");
    admin.enableTable("reopen");
    // Under LastCommit the put shows only once committed, so finding r1 after disable and enable
    // means it survived the region's close and reopen.
    assertEquals("[r1]", ids(table, "name", "eve").toString());
  }

  @Test
  public void testMutationsIndexCannotFollow() throws Exception {
    HTable indexed = cluster.createTable("refuse", metadata(SearchMode.NearRealTime, "n"));
    HTable plain = cluster.createTable("plain", null);
    for (String op : new String[] { "checkAndPut", "checkAndDelete", "increment",
        "incrementColumnValue", "append" }) {
      // On the plain table the five calls run in order on row r1, each relying on the one before;
      // on the indexed table each must throw, so nothing changes there.
      mutate(plain, op);
      try {
        mutate(indexed, op);
        fail(op + " was allowed on the indexed table");
      } catch (DoNotRetryIOException e) {
        // The message text is part of what the refusal must carry.
        assertTrue(e.getMessage(), e.getMessage().contains("Not supported operation!"));
      }
    }
  }

  private static void mutate(HTable table, String op) throws Exception {
    byte[] row = Bytes.toBytes("r1");
    byte[] n = Bytes.toBytes("n");
    if (op.equals("checkAndPut")) {
      Put put = new Put(row).add(FAMILY, n, Bytes.toBytes(1L));
      // A null expected value means the column must be absent, so this stores 1L.
      assertTrue(table.checkAndPut(row, FAMILY, n, null, put));
    } else if (op.equals("checkAndDelete")) {
      // Succeeds because the checkAndPut above stored 1L, and deletes the row.
      assertTrue(table.checkAndDelete(row, FAMILY, n, Bytes.toBytes(1L), new Delete(row)));
    } else if (op.equals("increment")) {
      table.increment(new Increment(row).addColumn(FAMILY, n, 1));
    } else if (op.equals("incrementColumnValue")) {
      // The increment above created the column at 1 on the deleted row, so adding 1 gives 2.
      assertEquals(2, table.incrementColumnValue(row, FAMILY, n, 1));
    } else {
      table.append(new Append(row).add(FAMILY, Bytes.toBytes("s"), Bytes.toBytes("a")));
    }
  }
}
