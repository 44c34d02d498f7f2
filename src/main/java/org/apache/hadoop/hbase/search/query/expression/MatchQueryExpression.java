package org.apache.hadoop.hbase.search.query.expression;

import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.query.parser.QueryParser;

/**
 * The field value is exactly the given value (for an analyzed field: holds all its terms).
 */
public class MatchQueryExpression extends QueryExpression {

  public MatchQueryExpression() {
  }

  public MatchQueryExpression(String name, String value) {
    super(name, value);
  }

  @Override
  protected QueryParser createQueryParser(IndexContext.AnalyzerMetadata analyzerMetadata) {
    return analyzerMetadata.createMatchQueryParser();
  }
}
