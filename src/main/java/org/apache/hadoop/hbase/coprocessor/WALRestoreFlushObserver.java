package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;

/**
 * Region observer that is notified around the flush which ends the replay of recovered edits
 * (write-ahead log restore) when its region opens.
 */
public interface WALRestoreFlushObserver extends RegionObserver {
  /**
   * Called before the flush of the replayed edits; an implementation may throw IOException.
   */
  void preFlushWALRestore(final ObserverContext<RegionCoprocessorEnvironment> c)
      throws IOException;

  /**
   * Called after the flush of the replayed edits, on the same thread as preFlushWALRestore.
   */
  void postFlushWALRestore(final ObserverContext<RegionCoprocessorEnvironment> c)
      throws IOException;
}
