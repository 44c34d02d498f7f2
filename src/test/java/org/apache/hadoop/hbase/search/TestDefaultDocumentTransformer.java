/*
 * Builds index metadata over family f with an INT, a LONG, a DOUBLE, a STRING fed by two
 * qualifiers, and an INT fed with text. It runs DefaultDocumentTransformer first on a put's family
 * map and then on a row Result with edits laid over it, checking which typed Lucene fields the
 * document gets.
 */
package org.apache.hadoop.hbase.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldType;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexedHBaseColumn;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.junit.Test;

/**
 * A put's indexed columns become typed Lucene fields of the row's document.
 */
public class TestDefaultDocumentTransformer {
  private static final byte[] F = Bytes.toBytes("f");
  private static final byte[] ROW = Bytes.toBytes("row1");

  /**
   * Each field is indexed and stored, with ';' as separator and one IndexedHBaseColumn over family
   * F listing the given qualifiers in order.
   */
  private static IndexFieldMetadata field(String name, IndexFieldType type, String... qualifiers) {
    IndexFieldMetadata field = new IndexFieldMetadata();
    field.setName(Bytes.toBytes(name));
    field.setType(type);
    field.setIndexed(true);
    field.setStored(true);
    field.setSeparator(';');
    IndexedHBaseColumn column = new IndexedHBaseColumn(F);
    for (String qualifier : qualifiers) {
      column.addQualifierName(Bytes.toBytes(qualifier));
    }
    field.addIndexedHBaseColumn(column);
    return field;
  }

  private static IndexMetadata metadata() {
    IndexMetadata metadata = new IndexMetadata();
    metadata.addFieldMetadata(field("age", IndexFieldType.INT, "age"));
    metadata.addFieldMetadata(field("size", IndexFieldType.LONG, "size"));
    metadata.addFieldMetadata(field("price", IndexFieldType.DOUBLE, "price"));
    metadata.addFieldMetadata(field("names", IndexFieldType.STRING, "first", "last"));
    metadata.addFieldMetadata(field("bad", IndexFieldType.INT, "bad"));
    return metadata;
  }

  @Test
  public void testPutBecomesTypedFields() throws Exception {
    Put put = new Put(ROW);
    // Bytes.toBytes(42) is the 4-byte form an INT field reads.
    put.add(F, Bytes.toBytes("age"), Bytes.toBytes(42));
    put.add(F, Bytes.toBytes("size"), Bytes.toBytes(7L));
    put.add(F, Bytes.toBytes("price"), Bytes.toBytes(2.5d));
    put.add(F, Bytes.toBytes("first"), Bytes.toBytes("ann"));
    put.add(F, Bytes.toBytes("last"), Bytes.toBytes("lee"));
    // "x1" is two bytes and no valid int encoding; the test expects the field to be left out
    // rather than the transform to fail.
    put.add(F, Bytes.toBytes("bad"), Bytes.toBytes("x1"));
    // "other" belongs to no field and must not appear in the document.
    put.add(F, Bytes.toBytes("other"), Bytes.toBytes("ignored"));

    Document doc = new DefaultDocumentTransformer().transform(ROW, put.getFamilyMap(), metadata());
    // The row key is stored in the "id" field.
    assertEquals("row1", doc.get("id"));
    assertEquals(42, doc.getField("age").numericValue());
    assertEquals(7L, doc.getField("size").numericValue());
    assertEquals(2.5d, doc.getField("price").numericValue());
    IndexableField names = doc.getField("names");
    // The values of the two qualifiers are joined in column order with the separator: "ann" + ';'
    // + "lee".
    assertEquals("ann;lee", names.stringValue());
    // The metadata never sets tokenized, so the joined string stays one term.
    assertEquals(false, names.fieldType().tokenized());
    assertNull(doc.getField("bad"));
    // Five fields are id, age, size, price and names; bad and other add none.
    assertEquals(5, doc.getFields().size());
  }

  @Test
  public void testNothingIndexedAndMergedEdit() throws Exception {
    DefaultDocumentTransformer transformer = new DefaultDocumentTransformer();
    Put put = new Put(ROW);
    put.add(F, Bytes.toBytes("other"), Bytes.toBytes("x"));
    // A put with no indexed column gives a null document, not an empty one.
    assertNull(transformer.transform(ROW, put.getFamilyMap(), metadata()));

    // The row as read, with an edit laid over it that deletes "first" and changes "last".
    Result row = new Result(new KeyValue[] {
        new KeyValue(ROW, F, Bytes.toBytes("first"), Bytes.toBytes("ann")),
        new KeyValue(ROW, F, Bytes.toBytes("last"), Bytes.toBytes("lee")) });
    // The DeleteColumn removes "first" and the new "last" replaces "lee", so only one value is
    // left and no separator appears.
    Document doc = transformer.transform(ROW, row, Arrays.asList(
        new KeyValue(ROW, F, Bytes.toBytes("first"), HConstants.LATEST_TIMESTAMP,
            KeyValue.Type.DeleteColumn),
        new KeyValue(ROW, F, Bytes.toBytes("last"), Bytes.toBytes("ray"))), metadata());
    assertEquals("ray", doc.get("names"));
  }
}
