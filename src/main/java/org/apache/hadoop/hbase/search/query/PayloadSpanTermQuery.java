package org.apache.hadoop.hbase.search.query;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.hbase.search.analysis.SizableNGramAnalyzer;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;

/**
 * A span term query that keeps only the positions whose payload (as written by
 * {@link SizableNGramAnalyzer}) fits the query type: BeginWith keeps grams that start a value,
 * EndWith grams that end one, Match grams that do both, Contain (or null) every position.
 */
public class PayloadSpanTermQuery extends SpanTermQuery {
  private SpanSameDistanceQuery.QueryType queryType;

  public PayloadSpanTermQuery(Term term) {
    super(term);
  }

  public PayloadSpanTermQuery(Term term, SpanSameDistanceQuery.QueryType queryType) {
    super(term);
    this.queryType = queryType;
  }

  public void setQueryType(SpanSameDistanceQuery.QueryType queryType) {
    this.queryType = queryType;
  }

  @Override
  public Spans getSpans(AtomicReaderContext context, Bits acceptDocs,
      Map<Term, TermContext> termContexts) throws IOException {
    final Spans spans = super.getSpans(context, acceptDocs, termContexts);
    final byte flags = requiredFlags(queryType);
    if (flags == 0) {
      return spans;
    }
    return new Spans() {
      private byte[] payload;

      @Override
      public boolean next() throws IOException {
        while (spans.next()) {
          if (fits()) {
            return true;
          }
        }
        return false;
      }

      @Override
      public boolean skipTo(int target) throws IOException {
        return spans.skipTo(target) && (fits() || next());
      }

      /** Reads the payload of the current position and checks the required flags. */
      private boolean fits() throws IOException {
        payload = spans.isPayloadAvailable() ? spans.getPayload().iterator().next() : null;
        return payload != null && payload.length > 0 && (payload[0] & flags) == flags;
      }

      @Override
      public int doc() {
        return spans.doc();
      }

      @Override
      public int start() {
        return spans.start();
      }

      @Override
      public int end() {
        return spans.end();
      }

      @Override
      public Collection<byte[]> getPayload() {
        return Collections.singletonList(payload);
      }

      @Override
      public boolean isPayloadAvailable() {
        return payload != null;
      }
    };
  }

  /** The payload flags a position needs for the query type; 0 when any position fits. */
  private static byte requiredFlags(SpanSameDistanceQuery.QueryType queryType) {
    if (queryType == null) {
      return 0;
    }
    switch (queryType) {
    case BeginWith:
      return SizableNGramAnalyzer.BEGIN;
    case EndWith:
      return SizableNGramAnalyzer.END;
    case Match:
      return SizableNGramAnalyzer.BEGIN | SizableNGramAnalyzer.END;
    default:
      return 0;
    }
  }

  @Override
  public String toString(String field) {
    String text = super.toString(field);
    return queryType == null ? text : text + "(" + queryType + ")";
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + (queryType == null ? 0 : queryType.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj) && queryType == ((PayloadSpanTermQuery) obj).queryType;
  }
}
