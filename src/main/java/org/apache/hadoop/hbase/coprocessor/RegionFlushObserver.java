package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;

/**
 * Region observer that is notified when a region is flushed.
 */
public interface RegionFlushObserver extends RegionObserver {
  /**
   * Called when the hosting region is flushed; an implementation may throw IOException.
   */
  void onFlush(final ObserverContext<RegionCoprocessorEnvironment> c) throws IOException;
}
