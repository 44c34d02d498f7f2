/*
 * Scans one table across several partition clusters at once and merges their rows into one stream
 * ordered by row key. The constructor keeps the clusters the Scan selects. initialize then opens
 * one table and one scanner per cluster on the shared pool, trying each cluster's configurations
 * in turn. Each per-cluster ScannerIterator fetches one row ahead on the pool, and
 * MergeSortIterator draws from these iterators using RowComparator. Any fetch failure closes the
 * whole scanner.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.partition.Partition;
import org.apache.hadoop.hbase.partition.PartitionCluster;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.MergeSortIterator;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;

class PartitionedClientScanner implements ResultScanner {
  
  private static final Log LOG = LogFactory.getLog(PartitionedClientScanner.class);
  
  private final Configuration configuration;
  private final Scan scan;
  private final byte[] tableName;
  private final ExecutorService pool;
  
  private boolean ignoreUnavailableClusters;
  private List<PartitionCluster> clusters;
  private List<ScannerIterator> iters;
  private HTable[] tables;
  private MergeSortIterator<Result> iter;
  private boolean closed = false;

  protected PartitionedClientScanner(Configuration configuration, final Scan scan,
      final byte[] tableName, final PartitionCluster[] clustersArray, final ExecutorService pool)
      throws IOException {
    
    super();
    this.configuration = configuration;
    this.scan = scan;
    this.tableName = tableName;
    this.pool = pool;
    
    // Defaults to false: a cluster that no configuration can reach fails the whole scan, instead
    // of being skipped and recorded in the Scan.
    this.ignoreUnavailableClusters = this.configuration.getBoolean(
      "hbase.partition.ignore.unavailable.clusters", false);

    this.clusters = new ArrayList<PartitionCluster>();
    // Without a cluster list, every cluster is scanned. With one, only clusters whose names it
    // contains are kept; for example, a list of {c1} over clusters c1 and c2 keeps only c1.
    boolean hasClusterList = scan.hasClusterList();
    for (PartitionCluster partitionCluster : clustersArray) {
      if (!hasClusterList
          || scan.getClusterList().contains(partitionCluster.getName())) {
        clusters.add(partitionCluster);
      }
    }
    this.iters = new ArrayList<ScannerIterator>();
    
    this.initialize();
  }

  protected void initialize() throws IOException {
    final int count = clusters.size();
    // Slot i holds the table for clusters.get(i) and is filled by the task created for index i.
    tables = new HTable[count];

    final List<Future<ScannerIterator>> futures 
      = new ArrayList<Future<ScannerIterator>>();
    
    // Tasks are submitted from the last cluster down, so futures and iters are in reverse cluster
    // order, while tables stays in cluster order.
    for (int i = count - 1; i >= 0; i--) {
      final String tableName = Partition.getHTableName(
          Bytes.toString(this.tableName), clusters.get(i).getName());
      
      final Callable<ScannerIterator> task = createCallable(clusters.get(i),
        tableName, i, ignoreUnavailableClusters);
      final Future<ScannerIterator> future = pool.submit(task);
      futures.add(future);
    }
    
    // Futures are awaited in submission order; the first failure aborts initialization with the
    // task's cause, once every task has ended and what they opened is closed.
    IOException failure = null;
    for (Future<ScannerIterator> future : futures) {
      ScannerIterator it = null;
      try {
        it = future.get();
      } catch (InterruptedException e) {
        failure = failure != null ? failure : new IOException("Interrupted", e);
      } catch (ExecutionException e) {
        failure = failure != null ? failure : new IOException(e.getCause());
      }
      // A null is added for a failed task or a skipped unavailable cluster, so iters keeps exactly
      // one entry per future.
      iters.add(it);
    }
    if (failure != null) {
      close();
      throw failure;
    }
    
    iter = new MergeSortIterator<Result>(iters, new RowComparator());
  }

  private Callable<ScannerIterator> createCallable(
      final PartitionCluster cluster, 
      final String tableName,
      final int index,
      final boolean ignore) {
    
    return new Callable<ScannerIterator>() {
      public ScannerIterator call() throws Exception {
        LOG.debug("Start initialization of scanner#" + index);
        HTable table = null;
        Iterator<Configuration> it = cluster
            .getConfigurationIterator(configuration);
        // Uses the first configuration whose HTable constructs. Each failure is logged before
        // moving on, and table stays null if every configuration fails.
        while (it.hasNext()) {
          Configuration conf = it.next();
          try {
            table = new HTable(conf, tableName);
          } catch (IOException ioe) {
            LOG.warn("Failed to connect to cluster '"
                + ZKUtil.getZooKeeperClusterKey(conf) + "'. "
                + "Will try other peers", ioe);
            continue;
          }
          break;
        }
        
        if (table == null) {
          LOG.warn("Could not instantiate HTable for scanner#" + index);
          if (!ignore) {
            throw new IOException("Failed to initialize HTable '"
                + tableName + "'");
          } else {
            // Tasks run concurrently on the pool, so adding to the Scan's shared set of
            // unavailable clusters is synchronized on that set.
            synchronized (scan.unavailableClusters) {
              scan.unavailableClusters.add(cluster.getName());
            }
            return null;
          }
        }
        
        Scan s = new Scan(scan);
        // Disable client side parallelism of scanner
        s.setParallel(false);
        
        // Written on a pool thread, before the scanner opens, so close() also closes the table when
        // opening fails; Future.get() in initialize makes it visible before close() reads it.
        tables[index] = table;
        ResultScanner scanner = table.getScanner(s);
        ScannerIterator scannerIterator = new ScannerIterator(scanner);
        return scannerIterator;
      }
    };
  }
  
  public void close() {
    // Later calls return at once, so scanners and tables are closed only once.
    if (closed) {
      return;
    }
    
    for (ScannerIterator it : iters) {
      // unavailable clusters leave a null entry
      if (it != null && !it.isClosed()) {
        it.close();
      }
    }
    
    // Tables are closed after their scanners. A failure is logged, and the remaining tables are
    // still closed.
    for (HTable table : tables) {
      if (table != null) {
        try {
          table.close();
        } catch (IOException e) {
          LOG.warn("Failures in closing table '"
              + Bytes.toString(table.getTableName()) + "': " + e.toString());
        }
      }
    }
    closed = true;
  }

  public Result next() throws IOException {
    if (closed) {
      return null;
    }
    try {
      return iter.next();
    } catch (Throwable t) {
      throw new IOException(t);
    }
  }

  public Result[] next(int nbRows) throws IOException {
    // Stops at the first null, so the array can be shorter than nbRows; it is empty when nbRows is
    // 0 or the scan is finished.
    ArrayList<Result> resultSets = new ArrayList<Result>(nbRows);
    for (int i = 0; i < nbRows; i++) {
      Result next = next();
      if (next == null) {
        break;
      }
      resultSets.add(next);
    }
    return resultSets.toArray(new Result[resultSets.size()]);
  }

  public Iterator<Result> iterator() {
    // Returns the same merged iterator that next() uses, so both advance one shared position. It
    // does not check closed.
    return iter;
  }
  
  private static class RowComparator implements Comparator<Result> {
    /**
     * Sorts null after any row. Otherwise it compares row bytes, so for example row a comes before
     * row b.
     */
    public int compare(Result arg0, Result arg1) {
      
      if (arg0 == null && arg1 != null) {
        return 1;
      }
      
      if (arg0 == null && arg1 == null) {
        return 0;
      }
      
      if (arg0 != null && arg1 == null) {
        return -1;
      }
      
      return Bytes.compareTo(arg0.getRow(), arg1.getRow());
    }
  }
  
  private class ScannerIterator implements Iterator<Result> {
    private ResultScanner scanner;
    /**
     * Holds a fetched row that has not yet been returned; null means the pending future must be
     * consulted.
     */
    private Result next = null;
    boolean closed = false;
    /**
     * The pending pool fetch of the following row, or null once the scanner is closed.
     */
    private Future<Result> future;

    protected ScannerIterator(ResultScanner resultScanner) {
      scanner = resultScanner;
      // Starts the first fetch immediately, so this cluster's first row loads while the other
      // clusters are still being set up.
      nextInternal();
    }

    public boolean isClosed() {
      return closed;
    }

    public void close() {
      if (closed) { 
        return;
      }
      scanner.close();
      closed = true;
    }

    public boolean hasNext() {
      // Takes the pending fetch and submits the next one. For rows r1 and r2: the first call gets
      // r1, and a later call gets r2. The fetch after r2 returns null and closes this iterator, so
      // nextInternal leaves future null and every later call returns false.
      if (next == null) {
        try {
          next = future == null ? null : future.get();
          nextInternal();
          return next != null;
        } catch (Throwable t) {
          // Any failure closes every cluster's scanner and table before rethrowing, with an
          // ExecutionException unwrapped to its cause.
          PartitionedClientScanner.this.close();
          throw new RuntimeException(t instanceof ExecutionException 
              ? t.getCause() : t);
        }
      }
      return true;
    }

    private void nextInternal() {
      // closed is set by the exhausting fetch on a pool thread. Future.get() in hasNext makes that
      // write visible here.
      if (closed) {
        future = null;
      } else {
        future = pool.submit(new Callable<Result>() {
          public Result call() throws Exception {
            Result ret = scanner.next();
            if (ret == null) {
              // scanner is exhausted
              close();
            }
            return ret;
          }
        });
      }
    }

    public Result next() {
      if (!hasNext()) {
        return null;
      }
      Result temp = next;
      next = null;
      return temp;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
