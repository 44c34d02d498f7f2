package org.apache.hadoop.hbase.search;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads for the index pools, so they never keep the region server alive.
 */
public class DaemonThreadFactory implements ThreadFactory {
  private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

  @Override
  public Thread newThread(Runnable r) {
    Thread thread = defaultFactory.newThread(r);
    thread.setDaemon(true);
    return thread;
  }
}
