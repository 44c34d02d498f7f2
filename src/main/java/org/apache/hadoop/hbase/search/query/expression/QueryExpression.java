package org.apache.hadoop.hbase.search.query.expression;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.parser.ClassicQueryParser;
import org.apache.hadoop.hbase.search.query.parser.QueryParser;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.lucene.search.Query;

/**
 * A condition on one index field: the field name and the value to look for. Each kind asks the
 * field's analyzer metadata for its own parser, so the query matches the way the field was
 * analyzed. It travels to the regions in its Writable form, so every kind has a no-argument
 * constructor.
 */
public abstract class QueryExpression implements Writable {
  private String name;
  private String value;

  protected QueryExpression() {
  }

  protected QueryExpression(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * Parses this expression for the named field; a field the metadata does not hold is an
   * IndexQueryException.
   */
  public Query toQuery(IndexMetadata metadata) throws IndexQueryException {
    IndexMetadata.IndexFieldMetadata fieldMetadata = name == null ? null : metadata
        .getFieldMetadatas().get(Bytes.toBytes(name));
    if (fieldMetadata == null) {
      throw new IndexQueryException("The field[" + name + "] is not indexed!");
    }
    IndexContext.AnalyzerMetadata analyzerMetadata;
    try {
      analyzerMetadata = fieldMetadata.getAnalyzerMetadata();
    } catch (IOException e) {
      throw new IndexQueryException("Failed to find the analyzer metadata!", e);
    }
    QueryParser parser = analyzerMetadata == null ? createDefaultQueryParser()
        : createQueryParser(analyzerMetadata);
    return parser.parse(fieldMetadata, this);
  }

  /**
   * The parser the field's analyzer metadata gives for this kind.
   */
  protected abstract QueryParser createQueryParser(IndexContext.AnalyzerMetadata analyzerMetadata);

  /**
   * The parser for a field without analyzer metadata.
   */
  protected QueryParser createDefaultQueryParser() {
    return new ClassicQueryParser();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    WritableUtils.writeString(out, name);
    WritableUtils.writeString(out, value);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    name = WritableUtils.readString(in);
    value = WritableUtils.readString(in);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{name:" + name + ", value:" + value + "}";
  }
}
