/*
 * Merges the search responses of many regions into one. init must run first, since it builds the
 * response and the sorting queue that update and getResult use. update may be called once per
 * region and locks on the shared response while it adds hit counts and feeds records into the
 * queue. getResult then copies the first top queued records into the response. Only the metadata,
 * sort and top are serialized, so after readFields the queue and response exist only once init
 * runs again.
 */
package org.apache.hadoop.hbase.coprocessor.search;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.coprocessor.batch.BatchExecCall;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexSearchResponse;
import org.apache.hadoop.hbase.search.IndexSort;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.lucene.search.Sort;

public class IndexSearchServerCallback implements BatchExecCall.ServerCallback<IndexSearchResponse> {
  private IndexMetadata indexMetadata;
  private IndexSort sort;
  private int top;

  private IndexSearchResponse.IndexableRecordQueue sortingQueue;
  private IndexSearchResponse resp;

  // Serialization support.
  public IndexSearchServerCallback() {
  }

  public IndexSearchServerCallback(IndexMetadata indexMetadata, IndexSort sort, int top) {
    this.indexMetadata = indexMetadata;
    this.sort = sort;
    this.top = top;
  }

  @Override
  public void update(byte[] region, IndexSearchResponse result) throws IOException {
    synchronized (resp) {
      // A sum that goes negative has wrapped past Integer.MAX_VALUE; for example, MAX_VALUE plus 1
      // wraps to MIN_VALUE and is clamped instead.
      int totalHit = resp.getTotalHits() + result.getTotalHits();
      if (totalHit >= 0) {
        resp.setTotalHits(totalHit);
      } else {
        // overflow
        resp.setTotalHits(Integer.MAX_VALUE);
      }
     // A region response with no records still adds its hit count.
     if (result.getRecords() != null) {
        for (IndexSearchResponse.IndexableRecord record : result.getRecords()) {
          sortingQueue.insertWithOverflow(record);
        }
      }
    }
  }

  @Override
  public void init() {
    Sort luceneSort = null;
    try {
      // Falls back to relevance order when no sort was given or it cannot be turned into a Lucene
      // sort.
      luceneSort = sort == null ?  Sort.RELEVANCE  : this.sort.toSort(indexMetadata) ;
    } catch (IndexQueryException e) {
      luceneSort = Sort.RELEVANCE;
    }
    sortingQueue = new IndexSearchResponse.IndexableRecordQueue(luceneSort, top);
    resp = new IndexSearchResponse();
  }

  @Override
  public IndexSearchResponse getResult() {
    resp.setRecords(sortingQueue.list(0, top));
    return resp;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Each optional field is preceded by a presence flag, read in the same order write emits them.
    if (in.readBoolean()) {
      this.indexMetadata = new IndexMetadata();
      this.indexMetadata.readFields(in);
    }
    if (in.readBoolean()) {
      this.sort = new IndexSort();
      this.sort.readFields(in);
    }
    this.top = in.readInt();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    if (indexMetadata != null) {
      out.writeBoolean(true);
      indexMetadata.write(out);
    } else {
      out.writeBoolean(false);
    }

    if (sort != null) {
      out.writeBoolean(true);
      sort.write(out);
    } else {
      out.writeBoolean(false);
    }

    out.writeInt(top);
  }
}
