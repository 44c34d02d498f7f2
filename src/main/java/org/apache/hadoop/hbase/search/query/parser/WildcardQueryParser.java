package org.apache.hadoop.hbase.search.query.parser;

import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.expression.ContainQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.EndWithQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.hadoop.hbase.search.query.expression.StartWithQueryExpression;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;

/**
 * Parse the QueryExpression to WildcardQuery
 */
public class WildcardQueryParser implements QueryParser {

  /** {@inheritDoc} */
  @Override
  public Query parse(IndexMetadata.IndexFieldMetadata fieldMetadata, QueryExpression expression)
          throws IndexQueryException {
    // Adjust the query expression
    String queryVal = expression.getValue();
    // Only contain, start-with and end-with are adjusted. Any other expression, Match included,
    // keeps its value as it is.
    if (expression instanceof ContainQueryExpression) {
      queryVal = "*" + expression.getValue() + "*";
    } else if (expression instanceof StartWithQueryExpression) {
      queryVal = expression.getValue() + "*";
    } else if (expression instanceof EndWithQueryExpression) {
      queryVal = "*" + expression.getValue();
    }

    // The value is not escaped, so "*" or "?" inside it also acts as a wildcard.
    return new WildcardQuery(new Term(expression.getName(), queryVal));
  }

}
