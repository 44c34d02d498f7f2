/*
 * Runs an index query across every region in a row range and builds one sorted page of records.
 * search turns the IndexSort into a Lucene Sort, then sends a single IndexSearchCall for the range
 * through BatchExecClient, with search depth start + count. IndexSearchClientCallback folds each
 * region's hit count and records into a shared bounded queue. After coprocessorExec returns, the
 * requested page is cut from that queue.
 */
package org.apache.hadoop.hbase.client.coprocessor.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.coprocessor.batch.BatchExecCall;
import org.apache.hadoop.hbase.coprocessor.batch.BatchExecClient;
import org.apache.hadoop.hbase.coprocessor.search.IndexSearchServerCallback;
import org.apache.hadoop.hbase.coprocessor.search.IndexSearcherProtocol;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexScan;
import org.apache.hadoop.hbase.search.IndexSearchResponse;
import org.apache.hadoop.hbase.search.IndexSort;
import org.apache.hadoop.hbase.search.IndexUtils;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.lucene.search.Sort;

/**
 * Client for index search. For each call, the client sends the same request to all the regions
 * in the key range, then collects and merges the results from all the regions.
 */
public class IndexSearcherClient {
  /**
   * Null when the table has no index metadata; search then returns an empty response.
   */
  private IndexMetadata indexMetadata;
  private HTable table;
  private static final Log LOG = LogFactory.getLog(IndexSearcherClient.class);

  public IndexSearcherClient(HTable table, IndexMetadata indexMetadata) {
    this.table = table;
    this.indexMetadata = indexMetadata;
  }

  public IndexSearcherClient(HTable table) throws IOException {
    this(table, IndexUtils.getIndexMetadata(table.getTableDescriptor()));
  }

  public IndexSearchResponse search(QueryExpression queryExpression, int start, int count,
      IndexSort sort) throws IOException, Throwable {
    return search(queryExpression, null, null, start, count, sort, null);
  }

  public IndexSearchResponse search(QueryExpression queryExpression, int start, int count,
      IndexSort sort, IndexScan scan) throws IOException, Throwable {
    return search(queryExpression, null, null, start, count, sort, scan);
  }

  public IndexSearchResponse search(final QueryExpression queryExpression, final byte[] startKey,
      final byte[] endKey, int start, int count, final IndexSort sort, final IndexScan indexScan)
      throws IOException, Throwable {
    if (indexMetadata == null) {
      return new IndexSearchResponse();
    }
    // Rejects a negative start or a non-positive count before any region is contacted.
    if (start < 0 || count <= 0) {
      throw new IllegalArgumentException(
          "Arguments are incorrect! The start should be larger or equal(>=) than 0, and the count"
              + " should larger(>) than 0!");
    }
    // Calculate the maximum capacity of the mergesort queue
    final int top = start + count;

    // Some timing code
    long startTime = System.currentTimeMillis();
    // These timestamps are used only for the debug log below.
    long convertSortEnd, searchEnd, pagingEnd;

    // Convert the IndexSort to a Lucene Sort; if no sort is specified, Lucene relevance is used
    Sort luceneSort = sort == null ? Sort.RELEVANCE : sort.toSort(indexMetadata);

    convertSortEnd = System.currentTimeMillis();

    // Initialize the search result queue and search result instance
    IndexSearchResponse.IndexableRecordQueue queue =
        new IndexSearchResponse.IndexableRecordQueue(luceneSort, top);
    // Receives the hit total from the client callback and, at the end, the page of records.
    IndexSearchResponse response = new IndexSearchResponse();

    IndexSearchClientCallback clientCallback = new IndexSearchClientCallback(response, queue);
    IndexSearchServerCallback serverCallback = new IndexSearchServerCallback(indexMetadata, sort,
        top);

    // Prepare the batch exec call arguments
    List<Pair<Pair<byte[], byte[]>, BatchExecCall<IndexSearcherProtocol, IndexSearchResponse>>> callsByKeyRange
        = new ArrayList<Pair<Pair<byte[], byte[]>, BatchExecCall<IndexSearcherProtocol,
               IndexSearchResponse>>>();

    // Each region is asked for the full depth top, since a single region may hold the whole page.
    // For example, start 20 and count 10 ask every region for its best 30 records, and the page is
    // then taken from offset 20 of the merged queue.
    IndexSearchCall call = new IndexSearchCall(queryExpression, top, sort, indexScan);

    // Prepare the start/end row key of the query
    byte[] sk = startKey == null ? HConstants.EMPTY_START_ROW : startKey;
    // Null bounds widen to the table's empty start and end rows, so when both are null every
    // region is searched.
    byte[] ek = endKey == null ? HConstants.EMPTY_END_ROW : endKey;
    // A single range entry, so the same IndexSearchCall goes to every region that range covers.
    callsByKeyRange.add(new Pair<Pair<byte[], byte[]>, BatchExecCall<IndexSearcherProtocol,
                        IndexSearchResponse>>(new Pair<byte[], byte[]>(sk, ek), call));
    // Call search from data collection
    long searchStart = System.currentTimeMillis();
    // Records and totals arrive only through clientCallback into queue and response; the return
    // value is not read.
    BatchExecClient.coprocessorExec(table, IndexSearcherProtocol.class,
        callsByKeyRange, serverCallback, clientCallback);
    searchEnd = System.currentTimeMillis();

    // Cuts the page only after coprocessorExec has returned and the callbacks have filled the
    // queue.
    response.setRecords(queue.list(start, count));
    pagingEnd = System.currentTimeMillis();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Sorting preparation duration is "   + (convertSortEnd - startTime));
      LOG.debug("Search duration is "                + (searchEnd - searchStart));
      LOG.debug("Paging duration is "                + (pagingEnd - searchEnd));
    }
    return response;
  }

  public static class IndexSearchCall implements BatchExecCall<IndexSearcherProtocol,
      IndexSearchResponse> {

    private QueryExpression queryExpression;
    private int top;
    private IndexSort sort;
    private IndexScan scan;

    public IndexSearchCall(final QueryExpression queryExpression, final int top,
        final IndexSort sort, final IndexScan scan) {
      this.queryExpression = queryExpression;
      this.top = top;
      this.sort = sort;
      this.scan = scan;
    }

    @Override
    public IndexSearchResponse call(IndexSearcherProtocol instance) throws IOException {
      return instance.search(queryExpression, top, sort, scan);
    }
  }

  private class IndexSearchClientCallback
      implements BatchExecCall.ClientCallback<IndexSearchResponse> {

    private IndexSearchResponse response;
    private IndexSearchResponse.IndexableRecordQueue queue;

    public IndexSearchClientCallback(IndexSearchResponse response,
        IndexSearchResponse.IndexableRecordQueue queue) {
      this.response = response;
      this.queue = queue;
    }

    @Override
    public void update(ServerName server, List<byte[]> regions, IndexSearchResponse result)
        throws IOException {
      // Locks the shared response so that the hit total and the queue change together when results
      // from several servers are merged.
      synchronized (response) {
        // Clamp to Integer.MAX_VALUE when the sum overflows
        int totalHit = response.getTotalHits() + result.getTotalHits();
        // For example, a total of Integer.MAX_VALUE - 5 plus 10 wraps to a negative number and is
        // stored as Integer.MAX_VALUE; later positive additions stay clamped in the same way.
        if (totalHit >= 0) {
          response.setTotalHits(totalHit);
        } else {
          response.setTotalHits(Integer.MAX_VALUE);
        }
        // A region that returns no records adds only to the hit count.
        if (result.getRecords() != null) {
          for (IndexSearchResponse.IndexableRecord record : result.getRecords()) {
            // The queue was built with luceneSort and capacity top, so it collects the leading
            // records across all regions.
            queue.insertWithOverflow(record);
          }
        }
      }
    }
  }
}
