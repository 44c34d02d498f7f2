package org.apache.hadoop.hbase.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;

/**
 * Turns a row's cells into the Lucene document of the row. The cells come as family maps, keyed by
 * family name; a row read back as a Result or a list of cells is put into that form first.
 */
public abstract class DocumentTransformer {

  /**
   * Builds the document from the cells; null when none of them is indexed.
   */
  public abstract Document transform(byte[] key, Map<byte[], List<KeyValue>> familyMap,
      IndexMetadata metadata) throws IOException;

  /**
   * As above, but the cells of mergeMap, puts and deletes, override those of familyMap.
   */
  public abstract Document transform(byte[] key, Map<byte[], List<KeyValue>> familyMap,
      Map<byte[], List<KeyValue>> mergeMap, IndexMetadata metadata) throws IOException;

  public Document transform(byte[] key, Result result, IndexMetadata metadata) throws IOException {
    return transform(key, toFamilyMap(result.list()), metadata);
  }

  /**
   * The row as read, with the cells of an edit not yet applied to it laid over it.
   */
  public Document transform(byte[] key, Result result, List<KeyValue> editKeyValues,
      IndexMetadata metadata) throws IOException {
    return transform(key, toFamilyMap(result.list()), toFamilyMap(editKeyValues), metadata);
  }

  public Document transform(byte[] key, List<KeyValue> keyValues, IndexMetadata metadata)
      throws IOException {
    return transform(key, toFamilyMap(keyValues), metadata);
  }

  private static Map<byte[], List<KeyValue>> toFamilyMap(List<KeyValue> keyValues) {
    Map<byte[], List<KeyValue>> familyMap = new TreeMap<byte[], List<KeyValue>>(
        Bytes.BYTES_COMPARATOR);
    if (keyValues != null) {
      for (KeyValue kv : keyValues) {
        List<KeyValue> family = familyMap.get(kv.getFamily());
        if (family == null) {
          family = new ArrayList<KeyValue>();
          familyMap.put(kv.getFamily(), family);
        }
        family.add(kv);
      }
    }
    return familyMap;
  }

  /**
   * Makes the Lucene field of the value as the field metadata says: a numeric field for INT, LONG,
   * FLOAT and DOUBLE, text for a tokenized STRING and one term for an untokenized one, stored when
   * the metadata says so. Null when the value does not convert to the field's type.
   */
  protected IndexableField getField(String name, String value,
      IndexMetadata.IndexFieldMetadata metadata) {
    Field.Store store = metadata.isStored() ? Field.Store.YES : Field.Store.NO;
    try {
      switch (metadata.getType()) {
      case INT:
        return new IntField(name, Integer.parseInt(value), store);
      case LONG:
        return new LongField(name, Long.parseLong(value), store);
      case FLOAT:
        return new FloatField(name, Float.parseFloat(value), store);
      case DOUBLE:
        return new DoubleField(name, Double.parseDouble(value), store);
      default:
        return metadata.isTokenized() ? new TextField(name, value, store) : new StringField(name,
            value, store);
      }
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
