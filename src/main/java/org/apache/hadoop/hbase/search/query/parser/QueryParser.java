package org.apache.hadoop.hbase.search.query.parser;

import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.lucene.search.Query;

/**
 * The interface of QueryParser, it's used to parse the query expression to lucene query.
 */
public interface QueryParser {

  /**
   * Parse the query expression.
   *
   * @param fieldMetadata
   *          the field metadata.
   * @param expression
   *          the query expression.
   * @return the query.
   * @throws IndexQueryException
   *           if failed to parse the expression.
   */
  Query parse(IndexMetadata.IndexFieldMetadata fieldMetadata, QueryExpression expression)
          throws IndexQueryException;
}
