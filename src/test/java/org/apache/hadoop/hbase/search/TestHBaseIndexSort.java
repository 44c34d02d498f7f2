/*
 * Checks that an IndexSort, turned into a Lucene Sort by toSort against shared index metadata,
 * orders search records as the asserts expect once they pass through a bounded
 * IndexableRecordQueue. The metadata is built once before all tests. It declares field1 as a
 * string and field2 as a long, both taken from the values column family. Each test creates six
 * records with createRecord and inserts them all into a queue that holds five. It then reads
 * list(0, 5) and checks the ids in order, so one record is always expected to fall out. The sorts
 * cover score, document order, each field alone, and chains of two or three keys, with and without
 * reversal.
 */
package org.apache.hadoop.hbase.search;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldType;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexedHBaseColumn;
import org.apache.hadoop.hbase.search.IndexSearchResponse.IndexableRecord;
import org.apache.hadoop.hbase.search.IndexSearchResponse.IndexableRecordQueue;
import org.apache.hadoop.hbase.search.IndexSort.IndexSortField;
import org.apache.hadoop.hbase.search.IndexSort.IndexSortPolicy;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.lucene.search.Sort;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestHBaseIndexSort {
  /**
   * Shared by all tests and only read after setUpBeforeClass fills it. Every test passes it to
   * toSort alongside sort fields whose names, field1 and field2, match the two entries added here.
   */
  private static IndexMetadata indexMetadata = null;

  /**
   * Runs once before any test, because every test hands the same metadata to toSort and none of
   * them changes it.
   */
  @BeforeClass
  public static void setUpBeforeClass() {
    indexMetadata = new IndexMetadata();

    // field1 is declared STRING, indexed, stored and not tokenized. The field1 values in the tests
    // are single words that the asserts expect to be compared as whole strings, so big comes
    // before bird.
    IndexFieldMetadata valueMeta1 = new IndexFieldMetadata();
    valueMeta1.setName(Bytes.toBytes("field1"));
    valueMeta1.setIndexed(true);
    valueMeta1.setTokenized(false);
    valueMeta1.setStored(true);
    valueMeta1.setType(IndexFieldType.STRING);

    // Binds field1 to qualifier value1 in family values. The record values in the tests are put in
    // by field name in createRecord, not read from this column.
    IndexedHBaseColumn column11 = new IndexedHBaseColumn(Bytes.toBytes("values"));
    column11.addQualifierName(Bytes.toBytes("value1"));
    valueMeta1.addIndexedHBaseColumn(column11);
    indexMetadata.addFieldMetadata(valueMeta1);

    // field2 is declared LONG, and the two-key tests rely on numeric order. In
    // testSortByField1AndField2, 5 is expected before 10, while as text "10" would sort before
    // "5".
    IndexFieldMetadata valueMeta2 = new IndexFieldMetadata();
    valueMeta2.setName(Bytes.toBytes("field2"));
    valueMeta2.setIndexed(true);
    valueMeta2.setTokenized(false);
    valueMeta2.setStored(true);
    valueMeta2.setType(IndexFieldType.LONG);

    // Same family as field1, but with qualifier value2.
    IndexedHBaseColumn column21 = new IndexedHBaseColumn(Bytes.toBytes("values"));
    column21.addQualifierName(Bytes.toBytes("value2"));
    valueMeta2.addIndexedHBaseColumn(column21);
    indexMetadata.addFieldMetadata(valueMeta2);
  }

  /**
   * With no sort fields, IndexSort is expected to rank by score, highest first. Scores 6.0 (r5),
   * 5.0 (r2), 3.0 (r3), then r4 and r6 tied at 2.0; r1 at 1.0 is the one dropped. At the tie the
   * lower doc goes first, as in Lucene, so r4 comes before r6.
   */
  @Test
  public void testSortByScore() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "house", 15L);
    IndexableRecord r6 = createRecord("6", 6, 2.0f, "bird", 35L);

    IndexSort sort = new IndexSort();

    // Exceptions from toSort or the queue are printed rather than rethrown. A failed assert throws
    // AssertionError, which is not an Exception, so it still fails the test.
    try {
      // The queue is bounded at 5, so the sixth insertWithOverflow must push out whichever record
      // ranks last under the sort.
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      // The asserts read list(0, 5) as the five kept records in sort order, with index 0 as the
      // first.
      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("5", records[0].getId().toString());
      Assert.assertEquals("2", records[1].getId().toString());
      Assert.assertEquals("3", records[2].getId().toString());
      Assert.assertEquals("4", records[3].getId().toString());
      Assert.assertEquals("6", records[4].getId().toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A SCORE key with reverse true and a null name. The asserts expect ascending score: 1.0 (r1),
   * 2.0 (r4), 2.0 (r6), 3.0 (r3), 5.0 (r2), with r5 at 6.0 dropped. The r4/r6 tie still puts the
   * lower doc first, so reversing the score does not flip the tie order.
   */
  @Test
  public void testSortByScoreReversed() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "house", 15L);
    IndexableRecord r6 = createRecord("6", 6, 2.0f, "bird", 35L);

    IndexSortField sf = new IndexSortField(null, true, IndexSortPolicy.SCORE);
    IndexSort sort = new IndexSort(new IndexSortField[] {sf});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("1", records[0].getId().toString());
      Assert.assertEquals("4", records[1].getId().toString());
      Assert.assertEquals("6", records[2].getId().toString());
      Assert.assertEquals("3", records[3].getId().toString());
      Assert.assertEquals("2", records[4].getId().toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Ordered by the doc number createRecord stores, ascending. Docs 1 to 5 are kept and r6 (doc 6)
   * is dropped, whatever its score or field values, since r5 with the top score 6.0 is still
   * placed by doc alone.
   */
  @Test
  public void testSortByIndexOrder() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "house", 15L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "bird", 35L);

    // FIELD_DOC is a ready-made constant; the reversed test builds the same policy by hand with
    // reverse set.
    IndexSort sort = new IndexSort(new IndexSortField[] {IndexSortField.FIELD_DOC});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("1", records[0].getId().toString());
      Assert.assertEquals("2", records[1].getId().toString());
      Assert.assertEquals("3", records[2].getId().toString());
      Assert.assertEquals("4", records[3].getId().toString());
      Assert.assertEquals("5", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * DOC with reverse true. The asserts expect docs 6, 5, 4, 3, 2, so the overflow now removes r1,
   * the lowest doc.
   */
  @Test
  public void testSortByIndexOrderReversed() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "house", 15L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "bird", 35L);

    IndexSortField docField = new IndexSortField(null, true, IndexSortPolicy.DOC);
    IndexSort sort = new IndexSort(new IndexSortField[] {docField});

    try {
      // Holding the converted Sort in a local changes nothing; the queue gets the same value the
      // other tests pass inline.
      Sort luceneSort = sort.toSort(indexMetadata);
      IndexableRecordQueue queue = new IndexableRecordQueue(luceneSort, 5);

      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("6", records[0].getId().toString());
      Assert.assertEquals("5", records[1].getId().toString());
      Assert.assertEquals("4", records[2].getId().toString());
      Assert.assertEquals("3", records[3].getId().toString());
      Assert.assertEquals("2", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Ascending string order on field1 gives apple (r3), big (r2), bird (r6), hot (r4), house (r5),
   * zip (r1). zip is last and is the one dropped. The pairs big/bird and hot/house show the
   * comparison going past the first letters.
   */
  @Test
  public void testSortByField1() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "house", 15L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "bird", 35L);

    IndexSortField f1 = new IndexSortField("field1", false, IndexSortPolicy.FIELD);
    IndexSort sort = new IndexSort(new IndexSortField[] {f1});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("3", records[0].getId().toString());
      Assert.assertEquals("2", records[1].getId().toString());
      Assert.assertEquals("6", records[2].getId().toString());
      Assert.assertEquals("4", records[3].getId().toString());
      Assert.assertEquals("5", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reversed field1 runs zip (r1), house (r5), hot (r4), bird (r6), big (r2), so apple (r3), now
   * last, is dropped.
   */
  @Test
  public void testSortByField1Reversed() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "house", 15L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "bird", 35L);

    IndexSortField f1 = new IndexSortField("field1", true, IndexSortPolicy.FIELD);
    IndexSort sort = new IndexSort(new IndexSortField[] {f1});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("1", records[0].getId().toString());
      Assert.assertEquals("5", records[1].getId().toString());
      Assert.assertEquals("4", records[2].getId().toString());
      Assert.assertEquals("6", records[3].getId().toString());
      Assert.assertEquals("2", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Ascending field2 gives 10 (r4), 15 (r5), 30 (r2), 35 (r6), 50 (r1), with 70 (r3) dropped.
   * These values sort the same way as text, so this test alone does not show the LONG type at
   * work.
   */
  @Test
  public void testSortByField2() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "house", 15L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "bird", 35L);

    IndexSortField f2 = new IndexSortField("field2", false, IndexSortPolicy.FIELD);
    IndexSort sort = new IndexSort(new IndexSortField[] {f2});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("4", records[0].getId().toString());
      Assert.assertEquals("5", records[1].getId().toString());
      Assert.assertEquals("2", records[2].getId().toString());
      Assert.assertEquals("6", records[3].getId().toString());
      Assert.assertEquals("1", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * field1 comes first, then FIELD_SCORE only breaks ties. Here r5 is hot and r6 is big, which
   * creates ties. big holds r2 (5.0) and r6 (1.5), and hot holds r5 (6.0) and r4 (2.0). With the
   * higher score first this gives 3, 2, 6, 5, 4, and zip (r1) drops.
   */
  @Test
  public void testSortByField1AndScore() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "hot", 15L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "big", 35L);

    IndexSortField f1 = new IndexSortField("field1", false, IndexSortPolicy.FIELD);
    // FIELD_SCORE is the constant form of a score key. The asserts expect it to put higher scores
    // first, as the no-field default does in testSortByScore.
    IndexSort sort = new IndexSort(new IndexSortField[] {f1, IndexSortField.FIELD_SCORE});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("3", records[0].getId().toString());
      Assert.assertEquals("2", records[1].getId().toString());
      Assert.assertEquals("6", records[2].getId().toString());
      Assert.assertEquals("5", records[3].getId().toString());
      Assert.assertEquals("4", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same data, but the tie key is a SCORE key with reverse set, so lower scores come first inside
   * each tie. big gives r6 (1.5) then r2 (5.0), and hot gives r4 (2.0) then r5 (6.0), for 3, 6, 2,
   * 4, 5.
   */
  @Test
  public void testSortByField1AndScoreReversed() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "hot", 15L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "big", 35L);

    IndexSortField f1 = new IndexSortField("field1", false, IndexSortPolicy.FIELD);
    IndexSortField f2 = new IndexSortField("field1", true, IndexSortPolicy.SCORE);
    IndexSort sort = new IndexSort(new IndexSortField[] {f1, f2});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("3", records[0].getId().toString());
      Assert.assertEquals("6", records[1].getId().toString());
      Assert.assertEquals("2", records[2].getId().toString());
      Assert.assertEquals("4", records[3].getId().toString());
      Assert.assertEquals("5", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Descending field2 gives 70 (r3), 50 (r1), 35 (r6), 30 (r2), 15 (r5), and 10 (r4) is dropped.
   */
  @Test
  public void testSortByField2Reversed() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "house", 15L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "bird", 35L);

    IndexSortField f2 = new IndexSortField("field2", true, IndexSortPolicy.FIELD);
    IndexSort sort = new IndexSort(new IndexSortField[] {f2});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("3", records[0].getId().toString());
      Assert.assertEquals("1", records[1].getId().toString());
      Assert.assertEquals("6", records[2].getId().toString());
      Assert.assertEquals("2", records[3].getId().toString());
      Assert.assertEquals("5", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Two field keys: field1 ascending, then field2 ascending among equal field1 values. big ties r2
   * (30) with r6 (35), and hot ties r5 (5) with r4 (10). Expecting r5 before r4 depends on numeric
   * order, since as text "10" sorts before "5". The result is 3, 2, 6, 5, 4, with zip (r1)
   * dropped.
   */
  @Test
  public void testSortByField1AndField2() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "hot", 5L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "big", 35L);

    IndexSortField f1 = new IndexSortField("field1", false, IndexSortPolicy.FIELD);
    IndexSortField f2 = new IndexSortField("field2", false, IndexSortPolicy.FIELD);
    IndexSort sort = new IndexSort(new IndexSortField[] {f1, f2});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("3", records[0].getId().toString());
      Assert.assertEquals("2", records[1].getId().toString());
      Assert.assertEquals("6", records[2].getId().toString());
      Assert.assertEquals("5", records[3].getId().toString());
      Assert.assertEquals("4", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only the first key is reversed. field1 descending gives zip, hot, big, apple, and field2 stays
   * ascending inside ties. So hot is r5 (5) then r4 (10), big is r2 (30) then r6 (35), and apple
   * (r3) drops.
   */
  @Test
  public void testSortByField1ReversedAndField2() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "hot", 5L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "big", 35L);

    IndexSortField f1 = new IndexSortField("field1", true, IndexSortPolicy.FIELD);
    IndexSortField f2 = new IndexSortField("field2", false, IndexSortPolicy.FIELD);
    IndexSort sort = new IndexSort(new IndexSortField[] {f1, f2});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("1", records[0].getId().toString());
      Assert.assertEquals("5", records[1].getId().toString());
      Assert.assertEquals("4", records[2].getId().toString());
      Assert.assertEquals("2", records[3].getId().toString());
      Assert.assertEquals("6", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only the second key is reversed: field1 ascending, field2 descending within ties. So big is r6
   * (35) then r2 (30), hot is r4 (10) then r5 (5), and zip (r1) drops.
   */
  @Test
  public void testSortByField1AndField2Reversed() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "hot", 5L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "big", 35L);

    IndexSortField f1 = new IndexSortField("field1", false, IndexSortPolicy.FIELD);
    IndexSortField f2 = new IndexSortField("field2", true, IndexSortPolicy.FIELD);
    IndexSort sort = new IndexSort(new IndexSortField[] {f1, f2});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("3", records[0].getId().toString());
      Assert.assertEquals("6", records[1].getId().toString());
      Assert.assertEquals("2", records[2].getId().toString());
      Assert.assertEquals("4", records[3].getId().toString());
      Assert.assertEquals("5", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Three keys. r6's field2 is now 30, equal to r2's, so big ties on both fields and the DOC key
   * settles it: doc 2 before doc 6. hot still splits on field2, with r5 (5) before r4 (10).
   */
  @Test
  public void testSortByField1AndField2AndIndexOrder() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "hot", 5L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "big", 30L);

    IndexSortField f1 = new IndexSortField("field1", false, IndexSortPolicy.FIELD);
    IndexSortField f2 = new IndexSortField("field2", false, IndexSortPolicy.FIELD);
    // The asserts expect this hand-built DOC key with reverse false to order ascending, as
    // FIELD_DOC does in testSortByIndexOrder.
    IndexSortField f3 = new IndexSortField(null, false, IndexSortPolicy.DOC);
    IndexSort sort = new IndexSort(new IndexSortField[] {f1, f2, f3});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("3", records[0].getId().toString());
      Assert.assertEquals("2", records[1].getId().toString());
      Assert.assertEquals("6", records[2].getId().toString());
      Assert.assertEquals("5", records[3].getId().toString());
      Assert.assertEquals("4", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same data with the DOC key reversed. Only the big pair, tied on both fields, changes, becoming
   * r6 then r2. The hot pair is still split by field2, so it keeps r5 before r4.
   */
  @Test
  public void testSortByField1AndField2AndIndexOrderReversed() {
    IndexableRecord r1 = createRecord("1", 1, 1.0f, "zip", 50L);
    IndexableRecord r2 = createRecord("2", 2, 5.0f, "big", 30L);
    IndexableRecord r3 = createRecord("3", 3, 3.0f, "apple", 70L);
    IndexableRecord r4 = createRecord("4", 4, 2.0f, "hot", 10L);
    IndexableRecord r5 = createRecord("5", 5, 6.0f, "hot", 5L);
    IndexableRecord r6 = createRecord("6", 6, 1.5f, "big", 30L);

    IndexSortField f1 = new IndexSortField("field1", false, IndexSortPolicy.FIELD);
    IndexSortField f2 = new IndexSortField("field2", false, IndexSortPolicy.FIELD);
    IndexSortField f3 = new IndexSortField(null, true, IndexSortPolicy.DOC);
    IndexSort sort = new IndexSort(new IndexSortField[] {f1, f2, f3});

    try {
      IndexableRecordQueue queue = new IndexableRecordQueue(sort.toSort(indexMetadata), 5);
      queue.insertWithOverflow(r1);
      queue.insertWithOverflow(r2);
      queue.insertWithOverflow(r3);
      queue.insertWithOverflow(r4);
      queue.insertWithOverflow(r5);
      queue.insertWithOverflow(r6);

      IndexableRecord[] records = queue.list(0, 5);
      Assert.assertEquals("3", records[0].getId().toString());
      Assert.assertEquals("6", records[1].getId().toString());
      Assert.assertEquals("2", records[2].getId().toString());
      Assert.assertEquals("5", records[3].getId().toString());
      Assert.assertEquals("4", records[4].getId().toString());
    } catch (IndexQueryException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a record with the given id, doc number and score. Its values map holds value1 under
   * field1 and value2, boxed to Long, under field2, matching the two names declared in the shared
   * metadata. Each call makes its own map, so no two records share a values map.
   */
  private IndexableRecord createRecord(String id, int doc, float score, String value1, long value2) {
    IndexableRecord record = new IndexableRecord();
    // The asserts compare getId().toString() with these strings, so the id passed here is what
    // each expected value names.
    record.setId(id);
    record.setDoc(doc);
    record.setScore(score);

    Map<String, Object> values = new HashMap<>();
    values.put("field1", value1);
    values.put("field2", value2);
    record.setValues(values);

    return record;
  }
}
