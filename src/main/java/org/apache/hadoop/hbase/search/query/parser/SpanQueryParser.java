package org.apache.hadoop.hbase.search.query.parser;

import java.util.Arrays;

import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.PayloadSpanTermQuery;
import org.apache.hadoop.hbase.search.query.SpanSameDistanceQuery;
import org.apache.hadoop.hbase.search.query.expression.ContainQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.EndWithQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.hadoop.hbase.search.query.expression.StartWithQueryExpression;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanQuery;

/**
 * Parse the QueryExpression for SpanQueryParser, SpanQueryParser supports contain, start with, end
 * with, match (exactly same) query expressions.
 */
public class SpanQueryParser implements QueryParser {

  /**
   * the length of terms
   */
  private int[] tokenLengths = { 1, 3, 7 };

  /**
   * Default constructor
   */
  public SpanQueryParser() {
  }

  /**
   * Constructor with custom token lengths.
   *
   * @param tokenLengths
   *          the length of terms
   */
  public SpanQueryParser(int... tokenLengths) {
    // The caller's array is stored as is and sorted in place, so the caller sees it reordered. It
    // must hold at least one length.
    this.tokenLengths = tokenLengths;

    // Ascending order is required: parseChars checks the smallest length at index 0, and
    // parseToken tries lengths from the largest down.
    Arrays.sort(this.tokenLengths);
  }

  /** {@inheritDoc} */
  @Override
  public Query parse(IndexMetadata.IndexFieldMetadata fieldMetadata, QueryExpression expression)
          throws IndexQueryException {
    SpanSameDistanceQuery.QueryType queryType = null;

    if (expression instanceof ContainQueryExpression) {
      queryType = SpanSameDistanceQuery.QueryType.Contain;
    } else if (expression instanceof StartWithQueryExpression) {
      queryType = SpanSameDistanceQuery.QueryType.BeginWith;
    } else if (expression instanceof EndWithQueryExpression) {
      queryType = SpanSameDistanceQuery.QueryType.EndWith;
    } else if (expression instanceof MatchQueryExpression){
      queryType = SpanSameDistanceQuery.QueryType.Match;
    } else {
      throw new IndexQueryException("Incorrect expresssion[" + expression + "]!");
    }

    // do parse
    return parseChars(expression.getName(), expression.getValue().toCharArray(), queryType);
  }

  private SpanQuery parseChars(String fieldName, char[] wordChs, SpanSameDistanceQuery.QueryType queryType)
          throws IndexQueryException {

    SpanQuery tokenQuery = null;
    // An empty value yields a null query.
    if (wordChs.length > 0) {
      // Words no longer than the smallest length become one term. Longer words are split into
      // tokens.
      if (wordChs.length > tokenLengths[0]) {
        tokenQuery = parseToken(fieldName, wordChs);
        // Only the outermost query gets the query type here.
        if (tokenQuery instanceof PayloadSpanTermQuery) {
          ((PayloadSpanTermQuery)tokenQuery).setQueryType(queryType);
        } else if (tokenQuery instanceof SpanSameDistanceQuery) {
          ((SpanSameDistanceQuery)tokenQuery).setQueryType(queryType);
        }
      } else {
        tokenQuery = new PayloadSpanTermQuery(new Term(fieldName, String.valueOf(wordChs)), queryType);
      }
    }

    return tokenQuery;
  }

  private SpanQuery parseToken(String fieldName, char[] word) throws IndexQueryException {
    SpanQuery query = null;
    // The first length, tried from the largest, that fits the word at least once wins. With {1, 3,
    // 7} and "abcdefghij" (10 chars), 7 fits once and gives "abcdefg".
    int idx = tokenLengths.length - 1;
    for (; idx >= 0; idx--) {
      // split the word to n terms, maximum token length is last element of tokenLengths
      int n = word.length / tokenLengths[idx];
      if (n > 0) {
        PayloadSpanTermQuery[] termQueries = new PayloadSpanTermQuery[n];
        for (int j = 0; j < termQueries.length; j++) {
          // Chunks do not overlap. Length 3 on "abcdefg" gives "abc" and "def", so n = 2.
          termQueries[j] =
                  new PayloadSpanTermQuery(new Term(fieldName, new String(word, j * tokenLengths[idx], tokenLengths[idx])));
        }

        // try to create query
        if (n == 1) {
          query = termQueries[0];
        } else {
          // interval is the minimum length of each token subtracts one(the interval between continuous tokens)
          query = new SpanSameDistanceQuery(termQueries, tokenLengths[idx] - 1, true);
        }

        // try to check if there are the remainder terms
        int remainder = word.length % tokenLengths[idx];
        // The tail token is the last full-length slice and overlaps the previous chunk. For
        // "abcdefghij" it is "defghij", joined with interval 3 - 1 = 2.
        if (remainder > 0) {
          PayloadSpanTermQuery lastQuery =
                  new PayloadSpanTermQuery(new Term(fieldName, new String(word, word.length - tokenLengths[idx], tokenLengths[idx])));
          // interval between the query and last query is 'remainder - 1'(the minimum length of last query is '1')
          query = new SpanSameDistanceQuery(new SpanQuery[] { query, lastQuery }, remainder - 1, true);
        }

        return query;
      }
    }

    // From parseChars this is not reached, because the word is always longer than the smallest
    // length.
    throw new IndexQueryException("Incorrectc input word[" + String.valueOf(word) + "]!");
  }

}
