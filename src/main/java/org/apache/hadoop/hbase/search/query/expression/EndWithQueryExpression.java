/*
 * Query expression that toQuery parses with the end-with parser of the field's analyzer metadata,
 * or with the classic parser when the field has no analyzer metadata.
 */
package org.apache.hadoop.hbase.search.query.expression;

import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.query.parser.QueryParser;

/**
 * The field value ends with the given value.
 */
public class EndWithQueryExpression extends QueryExpression {

  /**
   * Left empty so that readFields can fill in the name and value.
   */
  public EndWithQueryExpression() {
  }

  public EndWithQueryExpression(String name, String value) {
    super(name, value);
  }

  @Override
  protected QueryParser createQueryParser(IndexContext.AnalyzerMetadata analyzerMetadata) {
    return analyzerMetadata.createEndWithQueryParser();
  }
}
