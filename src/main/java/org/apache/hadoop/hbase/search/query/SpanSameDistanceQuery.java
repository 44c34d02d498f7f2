package org.apache.hadoop.hbase.search.query;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.ToStringUtils;

/**
 * Matches the clauses in order, each clause's span starting exactly <code>interval</code>
 * positions after the previous clause's span ends. The match spans from the first clause's start
 * to the last clause's end.
 */
public class SpanSameDistanceQuery extends SpanQuery {

  /** Where the matched text must lie in a value. */
  public enum QueryType {
    Contain, BeginWith, EndWith, Match
  }

  private SpanQuery[] clauses;
  private final int interval;
  private final boolean inOrder;
  private QueryType queryType;

  /**
   * @param inOrder only true is supported: the clauses match in the given order
   */
  public SpanSameDistanceQuery(SpanQuery[] clauses, int interval, boolean inOrder) {
    if (!inOrder) {
      throw new IllegalArgumentException("Only in-order clauses are supported!");
    }
    if (clauses.length == 0) {
      throw new IllegalArgumentException("At least one clause is required!");
    }
    for (SpanQuery clause : clauses) {
      if (!clause.getField().equals(clauses[0].getField())) {
        throw new IllegalArgumentException("Clauses must have the same field!");
      }
    }
    this.clauses = clauses.clone();
    this.interval = interval;
    this.inOrder = inOrder;
  }

  /**
   * Sets the query type and gives the clauses theirs: the first clause must begin a value
   * (BeginWith, Match), the last must end it (EndWith, Match), the others are Contain.
   */
  public void setQueryType(QueryType queryType) {
    this.queryType = queryType;
    boolean begin = queryType == QueryType.BeginWith || queryType == QueryType.Match;
    boolean end = queryType == QueryType.EndWith || queryType == QueryType.Match;
    for (int i = 0; i < clauses.length; i++) {
      boolean b = begin && i == 0, e = end && i == clauses.length - 1;
      QueryType type = b && e ? QueryType.Match : b ? QueryType.BeginWith : e ? QueryType.EndWith
          : QueryType.Contain;
      if (clauses[i] instanceof PayloadSpanTermQuery) {
        ((PayloadSpanTermQuery) clauses[i]).setQueryType(type);
      } else if (clauses[i] instanceof SpanSameDistanceQuery) {
        ((SpanSameDistanceQuery) clauses[i]).setQueryType(type);
      } else if (type != QueryType.Contain) {
        throw new IllegalArgumentException("The clause[" + clauses[i] + "] takes no query type!");
      }
    }
  }

  @Override
  public String getField() {
    return clauses[0].getField();
  }

  @Override
  public void extractTerms(Set<Term> terms) {
    for (SpanQuery clause : clauses) {
      clause.extractTerms(terms);
    }
  }

  @Override
  public Query rewrite(IndexReader reader) throws IOException {
    SpanSameDistanceQuery clone = null;
    for (int i = 0; i < clauses.length; i++) {
      SpanQuery query = (SpanQuery) clauses[i].rewrite(reader);
      if (query != clauses[i]) {
        if (clone == null) {
          clone = clone();
        }
        clone.clauses[i] = query;
      }
    }
    return clone == null ? this : clone;
  }

  /** Copies the clauses too, so setting a query type on the copy leaves this query alone. */
  @Override
  public SpanSameDistanceQuery clone() {
    SpanSameDistanceQuery clone = (SpanSameDistanceQuery) super.clone();
    clone.clauses = new SpanQuery[clauses.length];
    for (int i = 0; i < clauses.length; i++) {
      clone.clauses[i] = (SpanQuery) clauses[i].clone();
    }
    return clone;
  }

  @Override
  public Spans getSpans(AtomicReaderContext context, Bits acceptDocs,
      Map<Term, TermContext> termContexts) throws IOException {
    Spans[] subs = new Spans[clauses.length];
    for (int i = 0; i < subs.length; i++) {
      subs[i] = clauses[i].getSpans(context, acceptDocs, termContexts);
    }
    return new SameDistanceSpans(subs);
  }

  /**
   * Puts all clauses on a common document, reads all their spans there and chains them by
   * distance; the chained (start, end) pairs are the matches of that document, in order.
   */
  private class SameDistanceSpans extends Spans {
    private final Spans[] subs;
    // the document each sub is on: -1 before it starts, NO_MORE_DOCS when exhausted
    private final int[] subDocs;
    private int doc = -1;
    private Iterator<Long> matches = Collections.<Long> emptySet().iterator();
    private long match;

    SameDistanceSpans(Spans[] subs) {
      this.subs = subs;
      this.subDocs = new int[subs.length];
      Arrays.fill(subDocs, -1);
    }

    @Override
    public boolean next() throws IOException {
      if (matches.hasNext()) {
        match = matches.next();
        return true;
      }
      return nextDoc(doc + 1);
    }

    @Override
    public boolean skipTo(int target) throws IOException {
      return doc >= target ? next() : nextDoc(target);
    }

    /** Moves to the first match in a document from target on. */
    private boolean nextDoc(int target) throws IOException {
      while (doc != DocIdSetIterator.NO_MORE_DOCS && toCommonDoc(target)) {
        matches = readMatches().iterator();
        if (matches.hasNext()) {
          match = matches.next();
          return true;
        }
        target = doc + 1;
      }
      doc = DocIdSetIterator.NO_MORE_DOCS;
      return false;
    }

    /** Moves the subs to the first document from target on that all of them have. */
    private boolean toCommonDoc(int target) throws IOException {
      for (int i = 0, agreed = 0; agreed < subs.length; i = (i + 1) % subs.length) {
        if (subDocs[i] < target) {
          subDocs[i] = subs[i].skipTo(target) ? subs[i].doc() : DocIdSetIterator.NO_MORE_DOCS;
        }
        if (subDocs[i] == DocIdSetIterator.NO_MORE_DOCS) {
          return false;
        }
        agreed = subDocs[i] > target ? 1 : agreed + 1;
        target = subDocs[i];
      }
      doc = target;
      return true;
    }

    /** Reads every sub's spans in the current document and chains them. */
    private TreeSet<Long> readMatches() throws IOException {
      TreeSet<Long> chains = null;
      for (int i = 0; i < subs.length; i++) {
        TreeSet<Long> spans = new TreeSet<Long>();
        while (subDocs[i] == doc) {
          spans.add(pack(subs[i].start(), subs[i].end()));
          subDocs[i] = subs[i].next() ? subs[i].doc() : DocIdSetIterator.NO_MORE_DOCS;
        }
        if (chains == null) {
          chains = spans;
          continue;
        }
        TreeSet<Long> joined = new TreeSet<Long>();
        for (long chain : chains) {
          int start = end(chain) + interval;
          for (long span : spans.subSet(pack(start, 0), pack(start + 1, 0))) {
            joined.add(pack(start(chain), end(span)));
          }
        }
        chains = joined;
      }
      return chains;
    }

    private long pack(int start, int end) {
      return ((long) start << 32) | end;
    }

    private int start(long span) {
      return (int) (span >>> 32);
    }

    private int end(long span) {
      return (int) span;
    }

    @Override
    public int doc() {
      return doc;
    }

    @Override
    public int start() {
      return start(match);
    }

    @Override
    public int end() {
      return end(match);
    }

    @Override
    public Collection<byte[]> getPayload() {
      return Collections.emptyList();
    }

    @Override
    public boolean isPayloadAvailable() {
      return false;
    }
  }

  @Override
  public String toString(String field) {
    StringBuilder buffer = new StringBuilder("spanSameDistance([");
    for (int i = 0; i < clauses.length; i++) {
      buffer.append(i == 0 ? "" : ", ").append(clauses[i].toString(field));
    }
    buffer.append("], ").append(interval).append(", ").append(inOrder);
    if (queryType != null) {
      buffer.append(", ").append(queryType);
    }
    return buffer.append(")").append(ToStringUtils.boost(getBoost())).toString();
  }

  @Override
  public int hashCode() {
    int result = 31 * super.hashCode() + Arrays.hashCode(clauses);
    result = 31 * result + interval;
    result = 31 * result + (inOrder ? 1 : 0);
    return 31 * result + (queryType == null ? 0 : queryType.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    SpanSameDistanceQuery other = (SpanSameDistanceQuery) obj;
    return Arrays.equals(clauses, other.clauses) && interval == other.interval
        && inOrder == other.inOrder && queryType == other.queryType;
  }
}
