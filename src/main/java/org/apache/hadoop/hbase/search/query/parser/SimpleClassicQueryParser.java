package org.apache.hadoop.hbase.search.query.parser;

import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * The ClassicQueryParser for fields whose analyzer segments words (MMSeg): wildcards do not fit
 * segmented terms, so every kind of expression gives the value's own terms, all required.
 */
public class SimpleClassicQueryParser extends ClassicQueryParser {

  @Override
  protected Query internalParse(org.apache.lucene.queryparser.classic.QueryParser parser,
      QueryExpression expression) throws IndexQueryException, ParseException {
    if (parser == null) {
      return super.internalParse(null, expression);
    }
    return parser.parse(expression.getValue());
  }
}
