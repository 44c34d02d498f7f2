/*
 * Builds a Lucene Document from one HBase row, its key plus per-family cell lists, following the
 * index configuration. Each document gets a stored "id" StringField holding the row key, then one
 * field per configured index field. For each index field, the values of the configured qualifiers
 * in its families are converted by type to strings and joined with the field's separator, then
 * handed to getField. The second transform first overlays a merge map of puts and deletes on the
 * row's cells, and both return null instead of a document holding only the id.
 */
package org.apache.hadoop.hbase.search;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexableField;

/**
 * Default DocumentTransformer. All index fields of a document are derived from the index
 * configuration: the values of the configured qualifiers are type converted and joined with the
 * field's separator. <br>
 * <br>
 * All index value will be convert to String value, e.g.&lt;"key1","value1"&gt;&lt;"key1"as 1L if
 * need&gt;, which is adjusted as String type. <br>
 * <br>
 */
public class DefaultDocumentTransformer extends DocumentTransformer {

  @Override
  public Document transform(byte[] key, Map<byte[], List<KeyValue>> familyMap, IndexMetadata metadata)
      throws IOException {
    if (IndexUtils.isEmptyMap(familyMap)) {
      return null;
    }

    // Stays true until at least one index field is added, so a row with no indexable values yields
    // null.
    boolean needDelete = true;
    Document document = new Document();

    IndexableField idField = new StringField("id", Bytes.toString(key), Field.Store.YES);
    document.add(idField);

    Map<byte[], IndexMetadata.IndexFieldMetadata> fieldMetadatas = metadata.getFieldMetadatas();
    for (IndexMetadata.IndexFieldMetadata fieldMetadata : fieldMetadatas.values()) {
      byte[] fieldName = fieldMetadata.getName();
      Map<byte[], IndexMetadata.IndexedHBaseColumn> columns = fieldMetadata.getColumns();
      IndexMetadata.IndexFieldType type = fieldMetadata.getType();
      Convertor convertor = getConverter(type);

      StringBuilder sbr = new StringBuilder();
      for (byte[] familyName : columns.keySet()) {
        // Families that the row does not contain add nothing to this field.
        List<KeyValue> familyColumns = familyMap.get(familyName);
        if (familyColumns != null) {
          Collection<byte[]> qualifierNames = columns.get(familyName).getQualifierNames();
          for (KeyValue column : familyColumns) {
            // Null, missing or empty values are skipped before appending, so they leave no stray
            // separator.
            if (column == null || column.getValue() == null
                || Bytes.equals(column.getValue(), HConstants.EMPTY_BYTE_ARRAY)) {
              continue;
            }

            if (IndexUtils.contains(qualifierNames, column.getQualifier())) {
              try {
                sbr.append(convertor.convert(column.getValue())).append(fieldMetadata.getSeparator());
              }
              catch (Exception e) {
                sbr.append(Bytes.toString(column.getValue())).append(fieldMetadata.getSeparator());
              }
            }
          }
        }
      }

      IndexableField field = null;
      if (sbr.length() > 0) {
        // Drops the last character, the trailing separator: values "1" and "2" with separator ','
        // build "1,2," and give "1,2".
        String fieldValue = sbr.substring(0, sbr.length() - 1);
        field = this.getField(Bytes.toString(fieldName), fieldValue, fieldMetadata);
      }
      // getField may return null, in which case nothing is added and this index field does not
      // keep the document alive.
      if (field != null) {
        document.add(field);
        needDelete = false;
      }
    }

    if (needDelete) {
      document = null;
    }
    return document;
  }

  /**
   * Same as the other transform, except that each configured cell of familyMap is first checked
   * against the same family's cells in mergeMap.
   */
  @Override
  public Document transform(byte[] key, Map<byte[], List<KeyValue>> familyMap,
      Map<byte[], List<KeyValue>> mergeMap, IndexMetadata metadata) throws IOException {
    if (IndexUtils.isEmptyMap(familyMap)) {
      return null;
    }

    boolean hasMergeMap = false;
    boolean needDelete = true;
    if (!IndexUtils.isEmptyMap(mergeMap)) {
      hasMergeMap = true;
    }

    Document document = new Document();
    IndexableField idField = new StringField("id", Bytes.toString(key), Field.Store.YES);
    document.add(idField);

    Map<byte[], IndexMetadata.IndexFieldMetadata> fieldMetadatas = metadata.getFieldMetadatas();
    for (IndexMetadata.IndexFieldMetadata fieldMetadata : fieldMetadatas.values()) {
      byte[] fieldName = fieldMetadata.getName();
      Map<byte[], IndexMetadata.IndexedHBaseColumn> columns = fieldMetadata.getColumns();
      IndexMetadata.IndexFieldType type = fieldMetadata.getType();
      Convertor convertor = getConverter(type);

      StringBuilder sbr = new StringBuilder();
      for (byte[] familyName : columns.keySet()) {
        List<KeyValue> familyColumns = familyMap.get(familyName);
        List<KeyValue> mergeColumns = null;
        if (hasMergeMap) {
          mergeColumns = mergeMap.get(familyName);
        }

        // Only qualifiers already present in familyMap are looked at, so a merged put for a
        // qualifier the row lacks is never indexed.
        if (familyColumns != null) {
          boolean hasMergeColumns = false;
          if (hasMergeMap && !IndexUtils.isEmptyCollection(mergeColumns)) {
            hasMergeColumns = true;
          }

          Collection<byte[]> qualifierNames = columns.get(familyName).getQualifierNames();
          for (KeyValue column : familyColumns) {
            if (column == null) {
              continue;
            }

            byte[] qualifier = column.getQualifier();
            if (IndexUtils.contains(qualifierNames, qualifier)) {
              // a merged delete of this qualifier (or of the whole family) drops the value,
              // a merged put of this qualifier replaces it
              if (hasMergeColumns) {
                // The first matching merge cell wins: with merge cells [put q1=5, delete of the
                // whole family], q1 takes the value 5 while q2 is dropped by the family delete.
                for (KeyValue mergeColumn : mergeColumns) {
                  if (mergeColumn == null) {
                    continue;
                  }
                  if (mergeColumn.isDelete()) {
                    if (mergeColumn.matchingQualifier(qualifier)
                        || Bytes.equals(HConstants.EMPTY_BYTE_ARRAY, mergeColumn.getQualifier())) {
                      column = null;
                      break;
                    }
                    continue;
                  }
                  if (mergeColumn.matchingQualifier(qualifier)) {
                    column = mergeColumn;
                    break;
                  }
                }
              }

              // Checked after merging, so a merged put carrying an empty value also removes the
              // qualifier from the field.
              if (column == null || column.getValue() == null
                  || Bytes.equals(column.getValue(), HConstants.EMPTY_BYTE_ARRAY)) {
                continue;
              }

              try {
                sbr.append(convertor.convert(column.getValue())).append(fieldMetadata.getSeparator());
              } catch (Exception e) {
                sbr.append(Bytes.toString(column.getValue())).append(fieldMetadata.getSeparator());
              }
            }
          }
        }
      }

      IndexableField field = null;
      if (sbr.length() > 0) {
        String fieldValue = sbr.substring(0, sbr.length() - 1);
        field = this.getField(Bytes.toString(fieldName), fieldValue, fieldMetadata);
      }
      if (field != null) {
        document.add(field);
        needDelete = false;
      }
    }

    if (needDelete) {
      document = null;
    }
    return document;
  }

  /**
   * Picks a decoder by field type: INT bytes 00 00 00 2A give "42", and any type without its own
   * case is decoded as a UTF-8 string.
   */
  protected Convertor getConverter(IndexMetadata.IndexFieldType type) {
    Convertor convertor = null;
    switch (type) {
      case INT:
        convertor = new Convertor() {
          public String convert(byte[] value) {
            return String.valueOf(Bytes.toInt(value));
          }
        };
        break;
      case LONG:
        convertor = new Convertor() {
          public String convert(byte[] value) {
            return String.valueOf(Bytes.toLong(value));
          }
        };
        break;
      case FLOAT:
        convertor = new Convertor() {
          public String convert(byte[] value) {
            return String.valueOf(Bytes.toFloat(value));
          }
        };
        break;
      case DOUBLE:
        convertor = new Convertor() {
          public String convert(byte[] value) {
            return String.valueOf(Bytes.toDouble(value));
          }
        };
        break;

      default:
        convertor = new Convertor() {
          public String convert(byte[] value) {
            return Bytes.toString(value);
          }
        };
        break;
    }
    return convertor;
  }

  /**
   * Single-method decoder; getConverter builds a new instance for each index field on every
   * transform call.
   */
  private static abstract class Convertor {
    public abstract String convert(byte[] value);
  }

}
