package org.apache.hadoop.hbase.search.query.parser;

/**
 * Creates the parser for range query expressions.
 */
public class RangeQueryParserFactory {

  public QueryParser createQueryParser() {
    return new RangeQueryParser();
  }
}
