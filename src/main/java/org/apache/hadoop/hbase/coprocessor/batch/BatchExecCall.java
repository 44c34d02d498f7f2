package org.apache.hadoop.hbase.coprocessor.batch;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.io.Writable;

/**
 * Runs one call per instance. ClientCallback receives per-server results and ServerCallback merges
 * per-region results.
 */
public interface BatchExecCall<T, R> {
  R call(T instance) throws IOException;

  public static interface ClientCallback<R> {
    /**
     * Client-side call back the call results.
     * 
     * @param serverName the name of the server
     * @param regions the regions on the server responded
     * @param result the response
     */
    void update(ServerName serverName, List<byte[]> regions, R result) throws IOException;
  }

  /**
   * Extends Writable so the callback can be written out and read back. init must run before
   * update, and getResult returns the merged value.
   */
  public static interface ServerCallback<R> extends Writable {
    /**
     * server-side call back the call results.
     * 
     * @param region the region that producing this result
     * @param result the result of the call
     */
    void update(byte[] region, R result) throws IOException;

    /**
     * The initialization work that should be done before the call invocation.
     */
    void init();

    /**
     * @return The final result.
     */
    R getResult();
  }
}
