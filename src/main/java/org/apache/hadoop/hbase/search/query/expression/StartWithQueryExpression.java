/*
 * Carries a field name and value for a starts-with match and takes its parser from the analyzer
 * metadata's start-with parser; everything else is inherited from QueryExpression.
 */
package org.apache.hadoop.hbase.search.query.expression;

import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.query.parser.QueryParser;

/**
 * The field value starts with the given value.
 */
public class StartWithQueryExpression extends QueryExpression {

  public StartWithQueryExpression() {
  }

  public StartWithQueryExpression(String name, String value) {
    super(name, value);
  }

  @Override
  protected QueryParser createQueryParser(IndexContext.AnalyzerMetadata analyzerMetadata) {
    return analyzerMetadata.createStartWithQueryParser();
  }
}
