/*
 * Declares the coprocessor RPC that searches one region's index for a query, returning up to top
 * records in the given sort order.
 */
package org.apache.hadoop.hbase.coprocessor.search;

import java.io.IOException;

import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;
import org.apache.hadoop.hbase.search.IndexScan;
import org.apache.hadoop.hbase.search.IndexSearchResponse;
import org.apache.hadoop.hbase.search.IndexSort;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;

public interface IndexSearcherProtocol extends CoprocessorProtocol {
  IndexSearchResponse search(QueryExpression queryExpression, int top,
      IndexSort sort, IndexScan scan) throws IOException;
}
