package org.apache.hadoop.hbase.coprocessor.batch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.WritableUtils;

/**
 * Runs BatchExecCalls through the stock HTable.coprocessorExec: each call runs on every region of
 * its key range. The results of each server's regions are merged by a copy of the ServerCallback,
 * and each server's merged result goes to the ClientCallback.
 */
public class BatchExecClient {

  public static <T extends CoprocessorProtocol, R> void coprocessorExec(HTable table,
      Class<T> protocol, List<Pair<Pair<byte[], byte[]>, BatchExecCall<T, R>>> callsByKeyRange,
      BatchExecCall.ServerCallback<R> serverCallback,
      BatchExecCall.ClientCallback<R> clientCallback) throws IOException, Throwable {
    // Each region's answer as (row the call was routed by, (region name, result)). The callback
    // runs on the table's pool threads, hence the synchronized list.
    final List<Pair<byte[], Pair<byte[], R>>> answers =
        Collections.synchronizedList(new ArrayList<Pair<byte[], Pair<byte[], R>>>());
    for (Pair<Pair<byte[], byte[]>, BatchExecCall<T, R>> callByKeyRange : callsByKeyRange) {
      final BatchExecCall<T, R> call = callByKeyRange.getSecond();
      table.coprocessorExec(protocol, callByKeyRange.getFirst().getFirst(),
          callByKeyRange.getFirst().getSecond(), new Batch.Call<T, R>() {
            @Override
            public R call(T instance) throws IOException {
              return call.call(instance);
            }
          }, new Batch.Callback<R>() {
            @Override
            public void update(byte[] region, byte[] row, R result) {
              answers.add(new Pair<byte[], Pair<byte[], R>>(row, new Pair<byte[], R>(region,
                  result)));
            }
          });
    }

    // Group the answers by the server that gave them: the cached location of the row, which the
    // call has just used. The location carries no start code.
    Map<ServerName, List<Pair<byte[], R>>> answersByServer =
        new HashMap<ServerName, List<Pair<byte[], R>>>();
    for (Pair<byte[], Pair<byte[], R>> answer : answers) {
      HRegionLocation location = table.getRegionLocation(answer.getFirst());
      ServerName server = new ServerName(location.getHostname(), location.getPort(),
          ServerName.NON_STARTCODE);
      if (!answersByServer.containsKey(server)) {
        answersByServer.put(server, new ArrayList<Pair<byte[], R>>());
      }
      answersByServer.get(server).add(answer.getSecond());
    }

    for (Map.Entry<ServerName, List<Pair<byte[], R>>> entry : answersByServer.entrySet()) {
      // A fresh copy per server, so no merged state is shared between servers.
      BatchExecCall.ServerCallback<R> merger =
          WritableUtils.clone(serverCallback, table.getConfiguration());
      merger.init();
      List<byte[]> regions = new ArrayList<byte[]>();
      for (Pair<byte[], R> regionResult : entry.getValue()) {
        regions.add(regionResult.getFirst());
        merger.update(regionResult.getFirst(), regionResult.getSecond());
      }
      clientCallback.update(entry.getKey(), regions, merger.getResult());
    }
  }
}
