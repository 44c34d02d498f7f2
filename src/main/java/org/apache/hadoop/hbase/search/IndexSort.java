package org.apache.hadoop.hbase.search;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/**
 * The sort of a search: index fields, the score or the index order, each ascending or reversed.
 * It travels to the regions in its Writable form and becomes a Lucene Sort there.
 */
public class IndexSort implements Writable {

  public static enum IndexSortPolicy {
    SCORE, DOC, FIELD
  }

  /**
   * One sort key. The field name matters for the FIELD policy only.
   */
  public static class IndexSortField {
    public static final IndexSortField FIELD_DOC = new IndexSortField(null, false, IndexSortPolicy.DOC);
    public static final IndexSortField FIELD_SCORE = new IndexSortField(null, false,
        IndexSortPolicy.SCORE);

    private String fieldName;
    private boolean reverse;
    private IndexSortPolicy policy;

    public IndexSortField(String fieldName, boolean reverse, IndexSortPolicy policy) {
      this.fieldName = fieldName;
      this.reverse = reverse;
      this.policy = policy;
    }

    public String getFieldName() {
      return fieldName;
    }
  }

  private IndexSortField[] sortFields;

  /**
   * No sort fields: the hits are ranked by relevance.
   */
  public IndexSort() {
  }

  public IndexSort(IndexSortField[] sortFields) {
    this.sortFields = sortFields;
  }

  public IndexSortField[] getSortFields() {
    return sortFields;
  }

  /**
   * A FIELD key takes its Lucene sort type from the field's IndexFieldType; a field the metadata
   * does not hold is an IndexQueryException. No keys give Sort.RELEVANCE.
   */
  public Sort toSort(IndexMetadata metadata) throws IndexQueryException {
    if (sortFields == null || sortFields.length == 0) {
      return Sort.RELEVANCE;
    }
    SortField[] fields = new SortField[sortFields.length];
    for (int i = 0; i < sortFields.length; i++) {
      IndexSortField sf = sortFields[i];
      switch (sf.policy) {
      case SCORE:
        fields[i] = new SortField(null, SortField.Type.SCORE, sf.reverse);
        break;
      case DOC:
        fields[i] = new SortField(null, SortField.Type.DOC, sf.reverse);
        break;
      default:
        IndexMetadata.IndexFieldMetadata fieldMeta = sf.fieldName == null ? null : metadata
            .getFieldMetadatas().get(Bytes.toBytes(sf.fieldName));
        if (fieldMeta == null) {
          throw new IndexQueryException("The sort field[" + sf.fieldName + "] is not indexed!");
        }
        fields[i] = new SortField(sf.fieldName, toSortType(fieldMeta.getType()), sf.reverse);
        break;
      }
    }
    return new Sort(fields);
  }

  private static SortField.Type toSortType(IndexMetadata.IndexFieldType type) {
    switch (type) {
    case INT:
      return SortField.Type.INT;
    case LONG:
      return SortField.Type.LONG;
    case FLOAT:
      return SortField.Type.FLOAT;
    case DOUBLE:
      return SortField.Type.DOUBLE;
    default:
      return SortField.Type.STRING;
    }
  }

  @Override
  public void write(DataOutput out) throws IOException {
    int count = sortFields == null ? 0 : sortFields.length;
    out.writeInt(count);
    for (int i = 0; i < count; i++) {
      WritableUtils.writeString(out, sortFields[i].fieldName);
      out.writeBoolean(sortFields[i].reverse);
      WritableUtils.writeEnum(out, sortFields[i].policy);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    int count = in.readInt();
    sortFields = count == 0 ? null : new IndexSortField[count];
    for (int i = 0; i < count; i++) {
      sortFields[i] = new IndexSortField(WritableUtils.readString(in), in.readBoolean(),
          WritableUtils.readEnum(in, IndexSortPolicy.class));
    }
  }
}
