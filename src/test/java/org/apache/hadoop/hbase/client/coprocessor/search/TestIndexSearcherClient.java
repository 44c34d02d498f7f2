/*
 * Starts an IndexTestCluster and builds an 18-row table split in three regions, with size indexed
 * as LONG and tags tokenized, then queries it through one IndexSearcherClient shared by all tests.
 * The tests check the merged hit count and uniqueness of ids across regions, ascending long order,
 * descending string order, score order, that pages concatenate to the full list, rejection of bad
 * start and count, and that a table without index metadata gives zero hits and null records.
 */
package org.apache.hadoop.hbase.client.coprocessor.search;

import static org.apache.hadoop.hbase.search.IndexTestCluster.FAMILY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldType;
import org.apache.hadoop.hbase.search.IndexSearchResponse;
import org.apache.hadoop.hbase.search.IndexSearchResponse.IndexableRecord;
import org.apache.hadoop.hbase.search.IndexSearcher.SearchMode;
import org.apache.hadoop.hbase.search.IndexSort;
import org.apache.hadoop.hbase.search.IndexSort.IndexSortField;
import org.apache.hadoop.hbase.search.IndexSort.IndexSortPolicy;
import org.apache.hadoop.hbase.search.IndexTestCluster;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IndexSearcherClient searches every region of a table split in three, then merges, sorts and
 * pages the hits.
 */
public class TestIndexSearcherClient {
  /**
   * With split keys r06 and r12 this gives six rows to each region.
   */
  private static final int ROWS = 18;
  private static final IndexTestCluster cluster = new IndexTestCluster();
  private static IndexSearcherClient client;

  @BeforeClass
  public static void setUp() throws Exception {
    cluster.start();
    IndexMetadata metadata = IndexTestCluster.metadata(SearchMode.NearRealTime, "kind", "name",
      "size", "tags");
    // metadata gives stored, untokenized STRING fields; these two lines change size to LONG and
    // tags to tokenized.
    metadata.getFieldMetadatas().get(Bytes.toBytes("size")).setType(IndexFieldType.LONG);
    metadata.getFieldMetadatas().get(Bytes.toBytes("tags")).setTokenized(true);
    // Regions cover up to r06, r06 to r12, and from r12 on, so rows r00 to r17 split six, six and
    // six.
    HTable table = cluster.createTable("client", metadata, Bytes.toBytes("r06"),
      Bytes.toBytes("r12"));
    assertEquals(3, table.getRegionLocations().size());
    // Six rows a region; names and sizes are distinct and out of row order; tags:x scores
    // highest on the rows whose tags are "x" alone (i % 3 == 0).
    String[] tags = { "x", "x,y", "x,y,z,w" };
    for (int i = 0; i < ROWS; i++) {
      Put put = new Put(Bytes.toBytes(String.format("r%02d", i)));
      put.add(FAMILY, Bytes.toBytes("kind"), Bytes.toBytes("all"));
      // Because 7 and 18 share no factor, i * 7 % 18 runs through 0..17 once, so names are
      // distinct; for example i = 1 gives 7, "nh", and i = 3 gives 3, "nd".
      put.add(FAMILY, Bytes.toBytes("name"), Bytes.toBytes("n" + (char) ('a' + i * 7 % ROWS)));
      // Likewise i * 5 % 18 is a permutation of 0..17, so sizes are distinct multiples of ten; i =
      // 4 gives 20 % 18 = 2, size 20.
      put.add(FAMILY, Bytes.toBytes("size"), Bytes.toBytes((long) (i * 5 % ROWS) * 10));
      put.add(FAMILY, Bytes.toBytes("tags"), Bytes.toBytes(tags[i % 3]));
      table.put(put);
    }
    client = new IndexSearcherClient(table);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    cluster.stop();
  }

  private static IndexSearchResponse search(String field, String value, int start, int count,
      IndexSortField sortField) throws Throwable {
    // A null sort field sends a null IndexSort, so hits come back ordered by relevance.
    return client.search(new MatchQueryExpression(field, value), start, count,
      sortField == null ? null : new IndexSort(new IndexSortField[] { sortField }));
  }

  private static String cell(IndexableRecord record, String column) {
    return Bytes.toStringBinary(record.getResult().getValue(FAMILY, Bytes.toBytes(column)));
  }

  private static long size(IndexableRecord record) {
    // The size cell was written as an 8-byte long, so Bytes.toLong reads it back.
    return Bytes.toLong(record.getResult().getValue(FAMILY, Bytes.toBytes("size")));
  }

  private static List<String> ids(IndexableRecord[] records) {
    List<String> ids = new ArrayList<String>();
    for (IndexableRecord record : records) {
      ids.add(record.getId());
    }
    return ids;
  }

  @Test
  public void testMergesAllRegionsAndPages() throws Throwable {
    // With false the test expects ascending order; with true, used below for names, descending.
    IndexSortField bySize = new IndexSortField("size", false, IndexSortPolicy.FIELD);
    IndexSearchResponse all = search("kind", "all", 0, 100, bySize);
    assertEquals(ROWS, all.getTotalHits());
    IndexableRecord[] records = all.getRecords();
    // A set of 18 ids proves no row came back twice from the merge.
    assertEquals(ROWS, new TreeSet<String>(ids(records)).size());
    for (int i = 1; i < ROWS; i++) {
      // Sizes are distinct, so the order must be strictly increasing.
      assertTrue(size(records[i - 1]) < size(records[i]));
    }

    // Pages put together are the whole list, also when every hit ties on the sort ("kind") or,
    // with no sort, on its relevance.
    for (IndexSortField sort : new IndexSortField[] { bySize,
        new IndexSortField("kind", false, IndexSortPolicy.FIELD), null }) {
      List<String> paged = new ArrayList<String>();
      // Starts 0, 5, 10, 15 and 20 are used; the page at 15 holds three hits and the one at 20
      // lies past the last hit and must add no ids.
      for (int start = 0; start < ROWS + 5; start += 5) {
        IndexSearchResponse page = search("kind", "all", start, 5, sort);
        // Every page reports the full hit count, not its own size.
        assertEquals(ROWS, page.getTotalHits());
        paged.addAll(ids(page.getRecords()));
      }
      // When all hits tie on "kind" or on score, this holds only if the merge orders ties the same
      // way in every call.
      assertEquals(ids(search("kind", "all", 0, ROWS, sort).getRecords()), paged);
    }
  }

  @Test
  public void testSortsByStringDescendingAndByScore() throws Throwable {
    IndexableRecord[] byName = search("kind", "all", 0, ROWS,
      new IndexSortField("name", true, IndexSortPolicy.FIELD)).getRecords();
    assertEquals(ROWS, byName.length);
    for (int i = 1; i < ROWS; i++) {
      // Names are distinct, so each must be strictly greater than the next.
      assertTrue(cell(byName[i - 1], "name").compareTo(cell(byName[i], "name")) > 0);
    }

    IndexSearchResponse byScore = search("tags", "x", 0, ROWS, IndexSortField.FIELD_SCORE);
    assertEquals(ROWS, byScore.getTotalHits());
    IndexableRecord[] records = byScore.getRecords();
    for (int i = 0; i < ROWS; i++) {
      // Rows with i % 3 == 0 are r00, r03, ..., r15, six in all (ROWS / 3), and they must fill
      // exactly the first six places.
      assertEquals(i < ROWS / 3, cell(records[i], "tags").equals("x"));
      assertTrue(i == 0 || records[i - 1].getScore() >= records[i].getScore());
    }
  }

  @Test
  public void testBadPagingAndTableWithoutIndex() throws Throwable {
    // A negative start, a zero count and a negative count must each be refused.
    for (int[] startCount : new int[][] { { -1, 5 }, { 0, 0 }, { 0, -1 } }) {
      try {
        search("kind", "all", startCount[0], startCount[1], IndexSortField.FIELD_SCORE);
        fail("start " + startCount[0] + ", count " + startCount[1] + " was accepted");
      } catch (IllegalArgumentException e) {
        // expected
      }
    }

    // Null metadata creates the table without an index.
    HTable plain = cluster.createTable("plain", null);
    plain.put(new Put(Bytes.toBytes("r1")).add(FAMILY, Bytes.toBytes("kind"), Bytes.toBytes("all")));
    IndexSearchResponse response = new IndexSearcherClient(plain).search(
      new MatchQueryExpression("kind", "all"), 0, 10, null);
    assertEquals(0, response.getTotalHits());
    // With no hits the records come back as null, not as an empty array.
    assertNull(response.getRecords());
  }
}
