package org.apache.hadoop.hbase.search.query.parser;

import java.io.IOException;

import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.expression.ContainQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.EndWithQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.hadoop.hbase.search.query.expression.StartWithQueryExpression;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;

/**
 * Parse the QueryExpression for ClassicQueryParser, ClassicQueryParser supports contain, start
 * with, end with, match (exactly same) query expressions.
 */
public class ClassicQueryParser implements QueryParser {

  /** {@inheritDoc} */
  @Override
  public Query parse(IndexMetadata.IndexFieldMetadata fieldMetadata, QueryExpression expression)
          throws IndexQueryException {
    try {
      // get the analyzer metadata
      IndexContext.AnalyzerMetadata analyzerMetadata = fieldMetadata.getAnalyzerMetadata();
      // With analyzer metadata the value is analyzed by Lucene's classic parser; without it a raw
      // wildcard or term query is built, unanalyzed.
      if (analyzerMetadata != null) {
        // create the ClassicQueryParser and set the default operator
        org.apache.lucene.queryparser.classic.QueryParser parser =
                new org.apache.lucene.queryparser.classic.QueryParser(Version.LUCENE_40, expression.getName(),
                        analyzerMetadata.createAnalyzer());
        // AND makes every token the analyzer produces required, so a multi-word value matches only
        // documents holding all of them.
        parser.setDefaultOperator(org.apache.lucene.queryparser.classic.QueryParser.Operator.AND);
        // Contain and end-with values start with "*"; without this the classic parser rejects a
        // leading wildcard with a ParseException.
        parser.setAllowLeadingWildcard(true);

        return internalParse(parser, expression);
      } else {
        return internalParse(null, expression);
      }
    } catch (ParseException e) {
      throw new IndexQueryException("Failed to parse the expression[" + expression + "]!", e);
    } catch (IOException e) {
      throw new IndexQueryException("Failed to find the analyzer metadata!", e);
    }
  }

  /**
   * The internal parse.
   *
   * @param parser
   *          the parser, or null to build a wildcard or term query directly.
   * @param expression
   *          the expression.
   * @return the query.
   * @throws IndexQueryException
   *           if failed to parse the expression.
   * @throws ParseException
   *           if the parser fails to parse the value.
   */
  protected Query internalParse(org.apache.lucene.queryparser.classic.QueryParser parser, QueryExpression expression)
          throws IndexQueryException, ParseException {
    String expressionStr = null;
    boolean isWildcardQuery = true;

    // Adjust the query expression
    if (expression instanceof ContainQueryExpression) {
      // For example "abc" becomes "*abc*". The value is not escaped, so any "*" or "?" it holds
      // also acts as a wildcard.
      expressionStr = "*" + expression.getValue() + "*";
    } else if (expression instanceof StartWithQueryExpression) {
      expressionStr = expression.getValue() + "*";
    } else if (expression instanceof EndWithQueryExpression) {
      expressionStr = "*" + expression.getValue();
    } else if (expression instanceof MatchQueryExpression){
      expressionStr = expression.getValue();
      // Match is the only kind that gives a TermQuery when no parser is passed.
      isWildcardQuery = false;
    } else {
      throw new IndexQueryException("Incorrect expresssion[" + expression + "]!");
    }

    // parse the value
    if (parser != null) {
      // The text follows classic query syntax, so the result may be a Boolean or phrase query
      // rather than one term.
      return parser.parse(expressionStr);
    } else if (isWildcardQuery) {
      return new WildcardQuery(new Term(expression.getName(), expressionStr));
    } else {
      return new TermQuery(new Term(expression.getName(), expressionStr));
    }
  }

}
