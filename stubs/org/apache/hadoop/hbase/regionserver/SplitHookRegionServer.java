// Host stand-in: stock HBase 0.94.1 never calls SplittableRegionObserver.onSplit. This region
// server (hbase.regionserver.impl in conf/hbase-site.xml) makes that call where the host would.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.SplittableRegionObserver;
import org.apache.hadoop.hbase.util.PairOfSameType;

/**
 * A region server whose requested splits (HBaseAdmin.split) run the stock split steps on the
 * calling thread and call onSplit on the parent's SplittableRegionObserver coprocessors between
 * creating the daughters and opening them. Splits the server starts by itself (region size) still
 * take the stock path.
 */
public class SplitHookRegionServer extends HRegionServer {
  private static final Log LOG = LogFactory.getLog(SplitHookRegionServer.class);

  public SplitHookRegionServer(Configuration conf) throws IOException, InterruptedException {
    super(conf);
  }

  @Override
  public void splitRegion(HRegionInfo regionInfo, byte[] splitPoint) throws IOException {
    checkOpen();
    HRegion parent = getRegion(regionInfo.getRegionName());
    parent.flushcache();
    parent.forceSplit(splitPoint);
    SplitTransaction st = new SplitTransaction(parent, parent.checkSplit());
    if (!st.prepare()) {
      LOG.info("Region " + parent.getRegionNameAsString() + " is not splittable now");
      return;
    }
    try {
      PairOfSameType<HRegion> daughters = st.createDaughters(this, this);
      HRegion a = daughters.getFirst();
      HRegion b = daughters.getSecond();
      for (RegionCoprocessorEnvironment env :
          FlushHookRegion.observers(parent, SplittableRegionObserver.class)) {
        ((SplittableRegionObserver) env.getInstance()).onSplit(
            ObserverContext.createAndPrepare(env, null), a, b);
      }
      st.openDaughters(this, this, a, b);
      st.transitionZKNode(this, this, a, b);
    } catch (IOException e) {
      if (isStopping() || isStopped()) {
        throw e;
      }
      LOG.info("Rolling back the failed split of " + parent.getRegionNameAsString(), e);
      try {
        if (!st.rollback(this, this)) {
          abort("Abort; we got an error after point-of-no-return", e);
        }
      } catch (RuntimeException ee) {
        abort("Failed rollback of failed split of " + parent.getRegionNameAsString(), ee);
      }
      throw e;
    }
  }
}
