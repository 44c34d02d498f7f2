/*
 * Runs an index search inside the region hosting this endpoint. When the RPC caller has already
 * disconnected, it skips the search and returns an empty response. Any failure of the search,
 * including errors, is logged with the region name and rethrown as a DoNotRetryIOException, which
 * tells the HBase client not to retry the call.
 */
package org.apache.hadoop.hbase.coprocessor.search;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.coprocessor.BaseEndpointCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.ipc.HBaseServer;
import org.apache.hadoop.hbase.ipc.RpcCallContext;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.search.IndexScan;
import org.apache.hadoop.hbase.search.IndexSearchResponse;
import org.apache.hadoop.hbase.search.IndexSearcher;
import org.apache.hadoop.hbase.search.IndexSort;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;

/**
 * Endpoint that runs an index search within the hosting region.
 */
public class IndexSearcherEndpoint extends BaseEndpointCoprocessor implements IndexSearcherProtocol {
  
  private static final Log LOG = LogFactory.getLog(IndexSearcherEndpoint.class);
  
  @Override
  public IndexSearchResponse search(QueryExpression queryExpression, int top, IndexSort sort, IndexScan scan) throws IOException {
    RpcCallContext rpcCall = HBaseServer.getCurrentCall();
    // getCurrentCall yields null when the method is not running inside an RPC, so the disconnect
    // check is skipped then.
    if (null != rpcCall) {
      try {
        rpcCall.throwExceptionIfCallerDisconnected();
      } catch (Exception e) {
        // The client connection has been disconnected, stop to search and
        // directly return an empty response.
        LOG.warn("The client connection had been disconnected!", e);
        return new IndexSearchResponse();
      }
    }

    HRegion region = ((RegionCoprocessorEnvironment) getEnvironment()).getRegion();

    try {
      // A new searcher is built for each call.
      return new IndexSearcher().search(region, queryExpression, top, sort, scan);
    } catch (Throwable e) {
      LOG.error("Failed to search in the region[" + region.getRegionNameAsString() + "]!", e);
      throw new DoNotRetryIOException(
          "Failed to search in the region[" + region.getRegionNameAsString() + "]!", e);
    }
  }
}
