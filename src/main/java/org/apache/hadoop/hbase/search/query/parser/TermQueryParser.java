/*
 * Builds an exact single-term query from the expression's name and value. The field metadata is
 * ignored and the value is not analyzed.
 */
package org.apache.hadoop.hbase.search.query.parser;

import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Parse the QueryExpression to TermQuery
 */
public class TermQueryParser implements QueryParser {

  /** {@inheritDoc} */
  @Override
  public Query parse(IndexMetadata.IndexFieldMetadata fieldMetadata, QueryExpression expression)
          throws IndexQueryException {
    // A value such as "ab*" is matched literally, because no wildcard handling applies here.
    return new TermQuery(new Term(expression.getName(),  expression.getValue()));
  }

}
