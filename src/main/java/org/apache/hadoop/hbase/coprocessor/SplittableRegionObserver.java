package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;

import org.apache.hadoop.hbase.regionserver.HRegion;

/**
 * Region observer that is notified while its region splits.
 */
public interface SplittableRegionObserver extends RegionObserver {
  /**
   * Called when the daughters left and right of the hosting region have been created and before
   * they are opened; an implementation may throw IOException to fail the split.
   */
  void onSplit(final ObserverContext<RegionCoprocessorEnvironment> c, final HRegion left,
      final HRegion right) throws IOException;
}
