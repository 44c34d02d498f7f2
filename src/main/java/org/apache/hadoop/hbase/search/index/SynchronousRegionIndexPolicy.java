/*
 * Keeps a Lucene full-text index alongside an HBase region, driven by the region's lifecycle
 * hooks. On open it builds an IndexWriter whose setup depends on split state recorded in
 * ZooKeeper. Puts, deletes and WAL replay then add, replace or remove documents keyed by an "id"
 * term holding the row, and each region flush commits the writer on a pool while postFlush waits
 * for that commit. A region split registers parent and daughter nodes. A daughter opening in
 * Splitting state splits the parent's index by the split key into its own directory while new
 * writes go to a temp index, then swaps writers, waits for users of the old writer to finish and
 * merges the temp index back. The shared `writer` field is replaced during that swap, so every
 * write path copies it and holds a reference count; most steps run through RetryExecutor, which
 * reruns a Retriable after each IndexException.
 */
package org.apache.hadoop.hbase.search.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.regionserver.wal.HLogKey;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.search.DefaultDocumentTransformer;
import org.apache.hadoop.hbase.search.DocumentTransformer;
import org.apache.hadoop.hbase.search.IndexConstants;
import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.IndexContext.SplitState;
import org.apache.hadoop.hbase.search.IndexException;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexSearcher;
import org.apache.hadoop.hbase.search.IndexUtils;
import org.apache.hadoop.hbase.search.LuceneUtils;
import org.apache.hadoop.hbase.search.analysis.SeparatorAnalyzer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.codecs.appending.AppendingCodec;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterWithUnflushedReader;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;
import org.apache.zookeeper.KeeperException;

public class SynchronousRegionIndexPolicy implements RegionIndexPolicy {
  private static final Log LOG =
      LogFactory.getLog(SynchronousRegionIndexPolicy.class);

  /**
   * Shared per-server registry of region writers, directories, thread pools and searcher caches,
   * looked up once when the policy is constructed.
   */
  private IndexContext context = IndexContext.current();

  private DocumentTransformer documentTransformer =
      new DefaultDocumentTransformer();

  /**
   * Taken from the context in preOpen. onFlush submits its commit tasks here so the index commit
   * runs alongside the region's own flush.
   */
  private ExecutorService flushPool = null;

  /**
   * Keyed by the name of the thread that called onFlush, so postFlush on that same thread finds
   * its own commit future. It is created in preOpen and cleared and set to null in postClose.
   */
  private Map<String, Future<Long>> flushResults = null;

  /**
   * Current writer wrapper carrying a reference count and a split state. splitIndex replaces it
   * mid-split, so every user copies it into a local variable before calling incRef and later calls
   * decRef on that same copy.
   */
  private IndexContext.Writer writer = null;

  /**
   * Main, assistant (temp) and old (parent) directories of this region. Only a daughter opened in
   * Splitting state has all three set.
   */
  private IndexContext.Directories directories = null;

  /**
   * Number of retries after the first attempt for per-operation work, read from
   * "hregion.index.retry.threshold". With the default 3, RetryExecutor makes at most four attempts
   * before rethrowing.
   */
  private int retryThreshold = 3;

  /**
   * Only its sign matters here: zero or less selects a plain directory, a positive value selects a
   * caching directory.
   */
  private int maxCacheSize = 0;

  private ExecutorService splitPool = null;

  private AtomicBoolean split = new AtomicBoolean(false);

  /**
   * Set in preSplit and read only by onSplit, which logs how long the store files took to split.
   */
  private long splitStartTime = 0;

  /**
   * Milliseconds to wait for the old writer's references to drop during splitIndex. A negative
   * value waits as long as the region stays open.
   */
  private long splitTimeout = -1;

  /**
   * ZooKeeper handle passed to every IndexSplitUtil call. preOpen reads split nodes through it, so
   * it has to be set before the region opens.
   */
  private ZooKeeperWatcher watcher;

  /**
   * Encoded name of the parent region, taken from this region's daughter node. mergeIndex needs it
   * to remove the daughter entry under the parent.
   */
  String parentRegionName = null;

  /**
   * Location of the temp index that receives writes while the parent's index is being split. It is
   * set only when both daughter and parent nodes exist; otherwise it stays null and deletePath
   * ignores it.
   */
  String tempIndexPath = null;

  /**
   * Set after the flush commit has been submitted. postFlush logs the time from that moment, not
   * the index commit time.
   */
  private long flushStartTime = 0;

  /**
   * True from preOpen until postClose. RetryExecutor stops retrying once it is false, and the
   * split wait loops and mergeIndex also stop or skip their work.
   */
  private boolean regionOpened = false;

  /**
   * LastBufferFlush selects IndexWriterWithUnflushedReader; any other mode uses a plain
   * IndexWriter.
   */
  private IndexSearcher.SearchMode searchMode = IndexSearcher.SearchMode.LastBufferFlush;
  
  /**
   * Taken from the table's index metadata. When it is true, preOpen sets up no pools or writer,
   * and every hook that touches them returns at once.
   */
  private boolean updateMode = false;

  public void setZooKeeperWatcher(ZooKeeperWatcher watcher) {
    this.watcher = watcher;
  }

  @Override
  public void start(HRegion region) throws IndexException {
  }

  @Override
  public void stop(HRegion region) throws IndexException {
  }

  @Override
  public void preOpen(final HRegion region) throws IndexException {
    // Set before the update-mode check, so retries that run during the rest of the open are not
    // cut short by the closed-region check.
    this.regionOpened = true;
    Configuration conf = region.getConf();
    
    IndexMetadata meta = IndexUtils.getIndexMetadata(region.getTableDesc());
    updateMode = meta.isUpdate();
    // Returning here leaves flushPool, flushResults and writer null, which is why the other hooks
    // check updateMode first.
    if(updateMode){
      return;
    }
    
    LOG.info("The index meta data is " + meta);

    this.split.set(false);

    // Read on every open, so a configuration change takes effect at the next region open.
    this.retryThreshold =
        conf.getInt("hregion.index.retry.threshold", 3);

    this.maxCacheSize =
        conf.getInt("hregion.index.max.cache.size", 0);

    // The default -1 makes splitIndex wait without a time limit for the old writer to be released.
    this.splitTimeout = conf.getLong("hregion.index.split.timeout", -1);

    this.searchMode = meta.getSearchMode();

    final IndexContext context = IndexContext.current();

    // Runs the whole setup as one retried unit. Each attempt re-fetches the pools and builds a new
    // flushResults map, so nothing from a failed attempt survives.
    RetryExecutor executor = new RetryExecutor(this.retryThreshold);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        try {
          String regionName = region.getRegionInfo().getEncodedName();
          flushPool = context.getFlushPool(region);
          flushResults = new ConcurrentHashMap<String, Future<Long>>();
          splitPool = context.getSplitPool(region);

          // Stays NoSplit when the region has no daughter node, and also when the daughter node
          // turns out to be stale.
          IndexContext.SplitState state = SplitState.NoSplit;
          IndexDaughterData daughter = null;
          String parentDir = null;
          byte[] splitKey = null;
          boolean firstDaughter = false;
          // A daughter node whose parent name or parent node is missing is stale: it is deleted,
          // and the region opens as an ordinary one.
          daughter = getDaughterData(regionName);
          if (daughter != null) {
            parentRegionName = daughter.getParentRegion();
            LOG.info("The parent region is " + parentRegionName);
            IndexParentData parentData = null;
            if (parentRegionName != null) {
              parentData = getParentData(parentRegionName);
              if (parentData != null) {
                state = daughter.getState();
                parentDir = parentData.getIndexPath();
                // Appends "temp" directly to the region's index path with no separator, so the
                // temp index is a sibling directory rather than a child.
                tempIndexPath = IndexUtils.getRegionIndexPath(region) + "temp";
                splitKey = daughter.getSplitKey();
                // isTop decides which side of the split key this daughter keeps; it is passed on
                // as firstHalf to SplitTask.
                firstDaughter = daughter.isTop();
                LOG.info("The daughter information is " + daughter.toString());
              } else {
                LOG.info("The parent node doesn't exist, the daughter node should be deleted!");
                deleteDaughter(regionName);
              }
            } else {
              LOG.info("The parent node doesn't exist, the daughter node should be deleted!");
              deleteDaughter(regionName);
            }
          }
          LOG.info("The split state is " + state);
          // Ordinary open. The writer is committed at once so the directory holds a commit point
          // that readers can open before any documents arrive.
          if (state == SplitState.NoSplit) {
            Directory directory = null;
            if (maxCacheSize <= 0) {
              directory = LuceneUtils.createDirectory(region);
            } else {
              directory = LuceneUtils.createCachingDirectory(region);
            }

            IndexWriter indexWriter = null;
            if (searchMode == IndexSearcher.SearchMode.LastBufferFlush) {
              indexWriter =
                  new IndexWriterWithUnflushedReader(directory,
                      getIndexWriterConfig(region));
            } else {
              indexWriter =
                  new IndexWriter(directory, getIndexWriterConfig(region));
            }
            indexWriter.commit();
            writer =
                new IndexContext.Writer(indexWriter, new AtomicInteger(0),
                    SplitState.NoSplit);
            directories =
                new IndexContext.Directories(directory, null, null);
            context.addRegionWriter(regionName, writer);
            context.addRegionDirectories(regionName, directories);
          } else if (state == SplitState.Done) {
            Directory directory = null;
            if (maxCacheSize <= 0) {
              directory = LuceneUtils.createDirectory(region);
            } else {
              directory = LuceneUtils.createCachingDirectory(region);
            }

            IndexWriter indexWriter = null;
            if (searchMode == IndexSearcher.SearchMode.LastBufferFlush) {
              indexWriter =
                  new IndexWriterWithUnflushedReader(directory,
                      getIndexWriterConfig(region));
            } else {
              indexWriter =
                  new IndexWriter(directory, getIndexWriterConfig(region));
            }
            indexWriter.commit();
            writer =
                new IndexContext.Writer(indexWriter, new AtomicInteger(0),
                    SplitState.NoSplit);
            directories =
                new IndexContext.Directories(directory, null, null);
            context.addRegionWriter(regionName, writer);
            context.addRegionDirectories(regionName, directories);
            deleteDaughter(parentRegionName, regionName);
            deleteDaughter(regionName);
            deletePath(region, tempIndexPath);
          } else if (state == SplitState.Splitting) {
            // check the parent path
            Directory oldDirectory = LuceneUtils.getDirectory(region, parentDir);
            if (oldDirectory == null) {
              LOG.warn("The parent index[" + parentDir + "] is not existent!");
              // clear the zookeeper nodes
              deleteDaughter(parentRegionName, regionName);
              deleteDaughter(regionName);
              Directory directory = null;
              if (maxCacheSize <= 0) {
                directory = LuceneUtils.createDirectory(region);
              } else {
                directory = LuceneUtils.createCachingDirectory(region);
              }

              IndexWriter indexWriter = null;
              if (searchMode == IndexSearcher.SearchMode.LastBufferFlush) {
                indexWriter =
                    new IndexWriterWithUnflushedReader(directory,
                        getIndexWriterConfig(region));
              } else {
                indexWriter =
                    new IndexWriter(directory, getIndexWriterConfig(region));
              }
              indexWriter.commit();
              writer =
                  new IndexContext.Writer(indexWriter, new AtomicInteger(0),
                      SplitState.NoSplit);
              directories =
                  new IndexContext.Directories(directory, null,
                      null);
              context.addRegionWriter(regionName, writer);
              context.addRegionDirectories(regionName, directories);
            } else {
              // The main directory is always uncached here because the splitter fills it. The
              // writer opens on the assistant directory, so writes made during the split land in
              // the temp index until splitIndex swaps writers.
              Directory directory = LuceneUtils.createDirectory(region);
              Directory assistantDirectory = null;
              if (maxCacheSize <= 0) {
                assistantDirectory =
                    LuceneUtils.createDirectory(region, tempIndexPath);
              } else {
                assistantDirectory =
                    LuceneUtils.createCachingDirectory(region,
                        tempIndexPath);
              }

              IndexWriter indexWriter = null;
              if (searchMode == IndexSearcher.SearchMode.LastBufferFlush) {
                indexWriter =
                    new IndexWriterWithUnflushedReader(assistantDirectory,
                        getIndexWriterConfig(region));
              } else {
                indexWriter =
                    new IndexWriter(assistantDirectory,
                        getIndexWriterConfig(region));
              }
              indexWriter.commit();

              // State Splitting makes preSplit refuse another region split until mergeIndex resets
              // the state to NoSplit.
              writer =
                  new IndexContext.Writer(indexWriter, new AtomicInteger(0),
                      SplitState.Splitting);

              // splitIndex later reads the parent directory and the main directory from this
              // object, and mergeIndex reads the assistant directory.
              directories =
                  new IndexContext.Directories(directory, assistantDirectory,
                      oldDirectory);
              context.addRegionWriter(regionName, writer);
              context.addRegionDirectories(regionName, directories);
              LOG.info("Submit the split task for the region["
                  + region.getRegionNameAsString() + "]...");
              // The split runs asynchronously on splitPool, so preOpen returns before it finishes.
              // The returned future is not kept, so SplitTask logs its own failures.
              submitCallableWithRetry(splitPool, new SplitTask(region, splitKey, firstDaughter));
            }
          } else if (state == SplitState.Merging) {
            Directory directory = null;
            if (maxCacheSize <= 0) {
              directory = LuceneUtils.createDirectory(region);
            } else {
              directory = LuceneUtils.createCachingDirectory(region);
            }

            IndexWriter indexWriter = null;
            if (searchMode == IndexSearcher.SearchMode.LastBufferFlush) {
              indexWriter =
                  new IndexWriterWithUnflushedReader(directory,
                      getIndexWriterConfig(region));
            } else {
              indexWriter =
                  new IndexWriter(directory, getIndexWriterConfig(region));
            }
            indexWriter.commit();
            writer =
                new IndexContext.Writer(indexWriter, new AtomicInteger(0),
                    SplitState.Merging);
            context.addRegionWriter(regionName, writer);
            Directory assistantDirectory =
                LuceneUtils.createDirectory(region, tempIndexPath);
            directories =
                new IndexContext.Directories(directory, assistantDirectory,
                    null);
            context.addRegionDirectories(regionName, directories);
            mergeIndex(region, writer, assistantDirectory);
          } else {
            // Any other stored state fails the open; IndexException is retried up to
            // retryThreshold times.
            throw new IndexException("Incorrect split state!");
          }
        } catch (IOException e) {
          // Directory and writer I/O failures become IndexException so that RetryExecutor retries
          // them.
          throw new IndexException(
              "Failed to execute the preOpen() method!", e);
        }
        return null;
      }
    });
  }

  @Override
  public void postOpen(HRegion region) throws IndexException {
  }

  @Override
  public void preFlush(HRegion region) throws IndexException {
  }

  @Override
  public void onFlush(final HRegion region) throws IndexException {
    if(updateMode){
      return ;
    }
    
    // The commit itself runs on flushPool. postFlush, called on the same thread, waits for it, so
    // the region flush does not finish before the index commit does.
    Callable<Long> task = new Callable<Long>() {
      @Override
      public Long call() throws IOException {
        try {
          RetryExecutor executor = new RetryExecutor(retryThreshold);
          executor.execute(new Retriable() {
            @Override
            public Object execute(int retryTime) throws IndexException {
              // The snapshot and incRef keep splitIndex from committing and closing this writer
              // while the commit is running. decRef in finally releases it even when the commit
              // fails.
              IndexContext.Writer writerSnapshot = writer;
              writerSnapshot.incRef();

              try {
                long start = System.currentTimeMillis();
                writerSnapshot.getIndexWriter().commit();
                long end = System.currentTimeMillis();
                LOG.info("The flush duration for the region["
                    + region.getRegionNameAsString() + "]: " + (end - start));
              } catch (IOException e) {
                throw new IndexException(
                    "Failed to execute the index flush!", e);
              } finally {
                writerSnapshot.decRef();
              }
              return null;
            }
          });
        } catch (Exception e) {
          // A failure that outlasts all retries surfaces here and reaches postFlush as an
          // ExecutionException from future.get.
          throw new IOException("Failed to execute the index flush for the region["
              + region.getRegionNameAsString() + "]!", e);
        }
        // The value carries no meaning; only completion or failure of the future is used.
        return 0L;
      }
    };

    try {
      Future<Long> future = flushPool.submit(task);
      // If the same thread calls onFlush twice without a postFlush in between, the earlier future
      // is overwritten and never waited on.
      flushResults.put(Thread.currentThread().getName(), future);
    } catch (Exception e) {
      throw new IndexException("Failed to submit the flush thread!", e);
    }
    this.flushStartTime = System.currentTimeMillis();
  }

  @Override
  public void postFlush(HRegion region) throws IndexException {
    if(updateMode){
      return ;
    }

    long flushEndTime = System.currentTimeMillis();
    LOG.info("The duration of flushing the hfile for "
        + region.getRegionNameAsString() + " is "
        + (flushEndTime - this.flushStartTime));
    // Null when this thread never called onFlush, or when the submission failed; there is then
    // nothing to wait for.
    Future<Long> future = flushResults.get(Thread.currentThread().getName());

    if (future != null) {
      try {
        // Blocks until the index commit finishes. Its failure is rethrown as IndexException, which
        // fails the region's flush hook.
        future.get();
      } catch (InterruptedException e) {
        throw new IndexException(
            "Failed to get the future result for the flush!", e);
      } catch (ExecutionException e) {
        throw new IndexException(
            "Failed to get the future result for the flush!", e);
      } finally {
        // Removed even on failure so a failed future is not seen again by a later postFlush on
        // this thread.
        flushResults.remove(Thread.currentThread().getName());
      }
    }
  }

  @Override
  public void preSplit(HRegion region) throws IndexException {
    if(updateMode){
      return ;
    }

    // check the split state of the index on the logic of the split policy
    String regionName = region.getRegionInfo().getEncodedName();
    // Only a writer in NoSplit state may start a region split. Splitting, Merging and Done all
    // mean a previous index split has not finished, so the split is refused by throwing.
    IndexContext.SplitState state =
        context.getRegionWriter(regionName).getState();
    LOG.info("Currently the split state is " + state + " for the region["
        + region.getRegionNameAsString() + "].");
    if (state != SplitState.NoSplit) {
      LOG.warn("The previous index split is not finished yet!");
      throw new IndexException("The previous index split is not finished yet!");
    }
    this.splitStartTime = System.currentTimeMillis();
  }

  @Override
  public void onSplit(HRegion region, HRegion l, HRegion r)
      throws IndexException {
    if(updateMode){
      return ;
    }

    String regionName = region.getRegionInfo().getEncodedName();
    String rn = region.getRegionNameAsString();
    long splitEndTime = System.currentTimeMillis();
    LOG.info("The duration of splitting the hfile for the region[" + rn
        + "]" + " is " + (splitEndTime - this.splitStartTime));

    LOG.info("Registering the split information for the region[" + rn
        + "]...");

    // construct the information
    byte[] splitKey = r.getStartKey();
    String parent = regionName;
    String leftDaughter = l.getRegionInfo().getEncodedName();
    String rightDaughter = r.getRegionInfo().getEncodedName();
    // A parent node left over from an earlier split attempt is marked not deletable and stripped
    // of its daughters before new nodes are created.
    IndexParentData parentData = getParentData(parent);
    if (parentData != null) {
      LOG.warn("There're the information already in the zookeeper!");
      // If it's parent, delete all the children and create one.
      LOG.info("Deleting the all the children nodes for the region["
          + rn + "]...");
      parentData.setDel(false);
      updateParentData(parent, parentData);
      deleteDaughters(parent);
    }
    try {
      // The parent's index path is stored so that a daughter opening in Splitting state can find
      // the parent's index directory.
      createIndexSplitNodes(parent, IndexUtils.getRegionIndexPath(region),
          leftDaughter, rightDaughter, splitKey);
      LOG.info("Parent info is " + getParentData(regionName).toString());
      LOG.info("Left daughter info is " + getDaughterData(leftDaughter));
      LOG.info("Right daughter info is " + getDaughterData(rightDaughter));
    } catch (Throwable t) {
      deleteParent(parent);
      deleteDaughter(leftDaughter);
      deleteDaughter(rightDaughter);
      throw new IndexException(
          "Failed to create the split information in the zookeeper!", t);
    }
  }

  @Override
  public void postSplit(HRegion region, HRegion l, HRegion r)
      throws IndexException {
    if(updateMode){
      return ;
    }

    // enable deleting the splitting node
    String regionName = region.getRegionInfo().getEncodedName();
    IndexParentData parentData = getParentData(regionName);
    if (parentData != null) {
      LOG.info("Enabling the delete operation on the split parent node for the region["
          + region.getRegionNameAsString() + "]...");
      // The parent node becomes deletable only after the region split has completed.
      parentData.setDel(true);
      updateParentData(regionName, parentData);
    }
  }

  @Override
  public void preClose(HRegion region, boolean abortRequested)
      throws IndexException {
  }

  @Override
  public void postClose(HRegion region, boolean abortRequested)
      throws IndexException {
    if(updateMode){
      return ;
    }

    String regionName = region.getRegionInfo().getEncodedName();
    // Clearing the flag first makes running retry loops and the split wait in splitIndex stop.
    this.regionOpened = false;
    if (this.flushResults != null) {
      this.flushResults.clear();
      this.flushResults = null;
    }
    try {
      // A failure to clear the context is only logged, so the region still finishes closing.
      context.clear(regionName);
    } catch (IOException e) {
      LOG.warn("Failed to clean the context for region["
          + region.getRegionNameAsString() + "]!", e);
    }
  }

  @Override
  public void prePut(HRegion region, Put put, WALEdit edit, boolean writeToWAL)
      throws IndexException {
  }

  @Override
  public void postPut(final HRegion region, final Put put, WALEdit edit,
      boolean writeToWAL) throws IndexException {
    if(updateMode){
      return ;
    }

    final IndexMetadata indexMeta =
        IndexUtils.getIndexMetadata(region.getTableDesc());

    RetryExecutor executor = new RetryExecutor(retryThreshold);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        // A put touching any indexed column yields BuildWithoutGet, so the document is built from
        // the put's own cells without reading the row.
        Map<byte[], List<KeyValue>> familyMap = put.getFamilyMap();
        IndexAction action = getIndexActionWhenAdd(familyMap, indexMeta);
        if (IndexAction.BuildNothing != action) {
          IndexContext.Writer writerSnapshot = writer;
          writerSnapshot.incRef();
          try {
            Document doc =
                documentTransformer.transform(put.getRow(), familyMap,
                    indexMeta);
            // The transformer may return null; then nothing is added.
            if (doc != null) {
              writerSnapshot.getIndexWriter().addDocument(doc);
            }
          } catch (IOException e) {
            throw new IndexException(
                "Failed to execute the postPut() method!", e);
          } finally {
            writerSnapshot.decRef();
          }
        }
        return null;
      }
    });
  }

  @Override
  public void preDelete(HRegion region, Delete delete, WALEdit edit,
      boolean writeToWAL) throws IndexException {
  }

  @Override
  public void postDelete(final HRegion region, final Delete delete,
      WALEdit edit, boolean writeToWAL) throws IndexException {
    if(updateMode){
      return ;
    }

    final IndexMetadata indexMeta =
        IndexUtils.getIndexMetadata(region.getTableDesc());

    RetryExecutor executor = new RetryExecutor(retryThreshold);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        // getIndexAction fills this Get with the indexed columns so the current row can be read
        // when the delete does not cover all of them.
        Get get = new Get(delete.getRow());
        Map<byte[], List<KeyValue>> familyMap = delete.getFamilyMap();
        // Passing true makes a family-wide delete (a cell with the empty qualifier) count as
        // touching every indexed qualifier of that family.
        IndexAction action = getIndexAction(get, familyMap, indexMeta, true);
        if (IndexAction.BuildNothing != action) {
          IndexContext.Writer writerSnapshot = writer;
          writerSnapshot.incRef();
          try {
            // Documents are identified by an "id" term holding the row key as a string; deletes
            // and updates replace by this term.
            Term delTerm =
                new Term("id", Bytes.toString(delete
                    .getRow()));
            // The delete covered every indexed column, so the whole document is removed without
            // reading the row.
            if (IndexAction.BuildWithoutGet == action) {
              try {
                writerSnapshot.getIndexWriter().deleteDocuments(delTerm);
              } catch (CorruptIndexException e) {
                throw new IOException(
                    "Failed to delete the index for id["
                        + Bytes.toString(delete.getRow())
                        + "] since the index is corrupt!", e);
              }
            } else {
              // This runs after the delete, so the Get sees only the indexed cells that remain.
              // The document is rebuilt from them, or removed if the transformer finds nothing to
              // index.
              Result result = region.get(get, null);
              Document doc =
                  documentTransformer.transform(delete.getRow(), result,
                      indexMeta);
              if (doc != null) {
                writerSnapshot.getIndexWriter().updateDocument(delTerm, doc);
              } else {
                writerSnapshot.getIndexWriter().deleteDocuments(delTerm);
              }
            }
          } catch (IOException e) {
            throw new IndexException(
                "Failed to execute the postDelete() method!", e);
          } finally {
            writerSnapshot.decRef();
          }
        }
        return null;
      }
    });
  }

  @Override
  public void preWALRestore(final HRegion region, HRegionInfo info,
      final HLogKey logKey, final WALEdit logEdit) throws IndexException {
    if(updateMode){
      return ;
    }

    final IndexMetadata indexMeta =
        IndexUtils.getIndexMetadata(region.getTableDesc());

    RetryExecutor executor = new RetryExecutor(retryThreshold);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        // The row comes from the first cell, so all cells of an edit are treated as one row. An
        // edit with no cells makes get(0) throw IndexOutOfBoundsException, which is not an
        // IndexException and so is not retried.
        List<KeyValue> kvList = logEdit.getKeyValues();
        byte[] row = kvList.get(0).getRow();
        Get get = new Get(row);
        List<KeyValue> updatedKeyValues = new ArrayList<KeyValue>();
        // updatedKeyValues receives the non-delete cells that match indexed columns; delete cells
        // only affect the action.
        IndexAction action =
            getIndexAction(get, kvList, indexMeta, updatedKeyValues);
        if (IndexAction.BuildNothing != action) {
          Term idTerm = new Term("id", Bytes.toString(row));
          IndexContext.Writer writerSnapshot = writer;
          writerSnapshot.incRef();
          try {
            Document doc = null;
            // Some indexed columns were not in the edit, so the stored row is read and merged with
            // the edit's cells.
            if (IndexAction.BuildWithGet == action) {
              Result result = region.get(get, null);

              doc =
                  documentTransformer.transform(row, result, kvList, indexMeta);
            } else {
              // Every indexed column was touched; an empty list means all matches were deletes, so
              // the document is removed.
              if (updatedKeyValues.size() == 0) {
                doc = null;
              } else {
                doc =
                    documentTransformer.transform(row, updatedKeyValues,
                        indexMeta);
              }
            }
            // updateDocument replaces by id, so replaying the same edit more than once leaves a
            // single document for the row.
            if(doc != null) {
              writerSnapshot.getIndexWriter().updateDocument(idTerm, doc);
            } else {
              writerSnapshot.getIndexWriter().deleteDocuments(idTerm);
            }
          } catch (IOException e) {
            throw new IndexException(
                "Failed to execute the preWALRestore() method!", e);
          } finally {
            writerSnapshot.decRef();
          }
        }
        return null;
      }
    });

  }

  @Override
  public void postWALRestore(HRegion region, HRegionInfo info,
      HLogKey logKey, WALEdit logEdit) throws IndexException {
  }

  @Override
  public InternalScanner preCompact(HRegion region, Store store,
      InternalScanner scanner) throws IOException {
    return scanner;
  }

  @Override
  public void postCompact(HRegion region, Store store, StoreFile resultFile)
      throws IOException {
  }

  @Override
  public void preFlushWALRestore(HRegion region) throws IndexException {
    // Flushes during WAL replay use the same commit and wait pair as ordinary flushes.
    onFlush(region);
  }

  @Override
  public void postFlushWALRestore(HRegion region) throws IndexException {
    this.postFlush(region);
  }

  /**
   * Retryable task
   */
  private abstract class Retriable {
    /**
     * Run the retryable code
     */
    public abstract Object execute(int retryTime) throws IndexException;

    /**
     * It will be called when all the retries are failed
     */
    public void retryFailed() {
    }

    /**
     * Sleep certain time before the next retry
     */
    public void maybeSleep() {
    }
  }

  /**
   * 
   * Retry Executor, which will execute a retryable task with retries
   * 
   */
  private class RetryExecutor {
    /**
     * Largest retry count. Attempts are numbered from 0, so a value n allows n + 1 attempts.
     */
    private int retryThreshold;

    public RetryExecutor(int retryThreshold) {
      // A negative threshold means unlimited retries; such loops end only on success or when the
      // region closes.
      this.retryThreshold =
          (retryThreshold >= 0 ? retryThreshold : Integer.MAX_VALUE);
    }

    /**
     * Example with threshold 3: attempts 0, 1 and 2 fail and are retried; when attempt 3 fails,
     * retryFailed runs and the exception is rethrown. Only IndexException is caught, so other
     * exceptions escape on the first failure.
     */
    public final Object execute(Retriable retriable)
        throws IndexException {
      int retryCnt = 0;
      while (true) {
        try {
          return retriable.execute(retryCnt);
        } catch (IndexException e) {
          LOG.error("Failed to execute the retriable object!", e);
          if (retryCnt == retryThreshold) {
            retriable.retryFailed();
            LOG.error("All the retries have been executed!");
            throw e;
          } else {
            // maybeSleep does nothing by default and no Retriable here overrides it, so retries
            // run back to back.
            retriable.maybeSleep();
            retryCnt++;
            // Checked after each failure, so a closed region ends even an unlimited retry loop
            // with the last exception.
            if (!regionOpened) {
              LOG.warn("The region is closed, retry would be stopped!");
              throw e;
            }
            LOG.info("Starting the retry[" + retryCnt + "]...");
            if (retryCnt > retryThreshold) {
              break;
            }
          }
        }
      }
      return null;
    }
  }

  /**
   * Index build action
   * 
   */
  static enum IndexAction {
    /**
     * BuildNothing: no indexed column is touched. BuildWithGet: some are touched but the rest must
     * be read from the row. BuildWithoutGet: the operation alone covers what is needed.
     */
    BuildNothing, BuildWithGet, BuildWithoutGet
  }

  /**
   * Get the IndexAction for an add operation
   */
  IndexAction getIndexActionWhenAdd(Map<byte[], List<KeyValue>> familyMap,
      IndexMetadata indexMeta) {
    // Families whose indexed qualifier set is empty, or that are absent from the put, are skipped.
    Map<byte[], Set<byte[]>> indexedHBaseColumns =
        indexMeta.getIndexedHBaseColumns();
    for (Map.Entry<byte[], Set<byte[]>> entry : indexedHBaseColumns.entrySet()) {
      byte[] familyName = entry.getKey();
      Set<byte[]> indexedQualifiers = entry.getValue();
      if (IndexUtils.isEmptyCollection(indexedQualifiers)) {
        continue;
      }

      List<KeyValue> kvs = familyMap.get(familyName);

      if (kvs == null) {
        continue;
      }

      // check if the column family has the column qualifiers
      for (byte[] indexedQualifier : indexedQualifiers) {
        for (KeyValue kv : kvs) {
          // The first indexed qualifier found in the put decides the result; a put never yields
          // BuildWithGet.
          if (Bytes.equals(indexedQualifier, kv.getQualifier())) {
            return IndexAction.BuildWithoutGet;
          }
        }
      }
    }
    return IndexAction.BuildNothing;
  }

  /**
   * Get the IndexAction for a put or delete operation
   */
  IndexAction getIndexAction(Get get,
      Map<byte[], List<KeyValue>> familyMap, IndexMetadata indexMeta,
          boolean isDelete) {

    // needIndex becomes true once any indexed column is matched. fullcover stays true only while
    // every indexed qualifier checked so far was matched.
    Map<byte[], Set<byte[]>> indexedHBaseColumns =
        indexMeta.getIndexedHBaseColumns();

    boolean needIndex = false, fullcover = true;
    for (Map.Entry<byte[], Set<byte[]>> entry : indexedHBaseColumns.entrySet()) {
      byte[] familyName = entry.getKey();
      Set<byte[]> indexedQualifiers = entry.getValue();

      if (IndexUtils.isEmptyCollection(indexedQualifiers)) {
        continue;
      }

      boolean match = false;
      List<KeyValue> kvs = familyMap.get(familyName);
      // A family absent from the operation can never be fully covered, so all its indexed
      // qualifiers go into the Get and the loop moves on.
      if (kvs == null) {
        fullcover = false;
        for (byte[] indexedQualifier : indexedQualifiers) {
          get.addColumn(familyName, indexedQualifier);
        }
        continue;
      }

      if (isDelete) {
        // check if the column family has the column qualifiers
        for (byte[] indexedQualifier : indexedQualifiers) {
          // Once an index change is needed and full cover is already lost, the result can only be
          // BuildWithGet, so the remaining qualifiers are just added to the Get.
          if (needIndex && !fullcover) {
            get.addColumn(familyName, indexedQualifier);
            continue;
          }
          for (KeyValue kv : kvs) {
            byte[] qualifier = kv.getQualifier();
            // A cell whose qualifier equals IndexConstants.EMPTY_BYTE counts as a match for every
            // indexed qualifier of its family, as a family-wide delete does.
            match =
                Bytes.equals(IndexConstants.EMPTY_BYTE, qualifier)
                    || Bytes.equals(indexedQualifier, qualifier);
            if (match) {
              needIndex = true;
              break;
            }
          }
          // Example with indexed f:{a,b}: a delete of f:a alone matches a and misses b, giving
          // BuildWithGet; deleting both f:a and f:b gives BuildWithoutGet.
          if (fullcover) {
            fullcover = match;
          }
          // Every indexed column goes into the Get, matched or not, so a later read returns all
          // indexed cells still present.
          get.addColumn(familyName, indexedQualifier);
        }
      } else {
        // Same scan without the empty-qualifier rule: only an exact qualifier match counts.
        for (byte[] indexedQualifier : indexedQualifiers) {
          if (needIndex && !fullcover) {
            get.addColumn(familyName, indexedQualifier);
            continue;
          }
          for (KeyValue kv : kvs) {
            match = Bytes.equals(indexedQualifier, kv.getQualifier());
            if (match) {
              needIndex = true;
              break;
            }
          }
          if (fullcover) {
            fullcover = match;
          }
          get.addColumn(familyName, indexedQualifier);
        }
      }
    }

    if (needIndex) {
      if (fullcover) {
        return IndexAction.BuildWithoutGet;
      }
      return IndexAction.BuildWithGet;
    }
    return IndexAction.BuildNothing;
  }

  /**
   * Get the update index keyvalues and the index action
   */
  IndexAction getIndexAction(Get get, List<KeyValue> kvList,
      IndexMetadata indexMeta, List<KeyValue> updatedKeyValues) {
    // Like the map-based variant, but over a flat list of WAL cells whose families are compared
    // one by one.
    Map<byte[], Set<byte[]>> indexedHBaseColumns =
        indexMeta.getIndexedHBaseColumns();
    boolean needIndex = false, fullcover = true;

    for (Map.Entry<byte[], Set<byte[]>> entry : indexedHBaseColumns.entrySet()) {
      byte[] familyName = entry.getKey();
      Set<byte[]> indexedQualifiers = entry.getValue();

      if (IndexUtils.isEmptyCollection(indexedQualifiers)) {
        continue;
      }
      // step through all the columns
      for (byte[] qualifierName : indexedQualifiers) {
        // Every indexed column is added to the Get up front, whatever the outcome.
        get.addColumn(familyName, qualifierName);
        boolean match = false;
        for (KeyValue kv : kvList) {
          boolean isDelete = kv.isDelete();
          if (isDelete) {
            // A delete cell matches on its exact column, or on the family alone when its qualifier
            // is empty.
            match =
                kv.matchingColumn(familyName, qualifierName)
                    || (kv.matchingFamily(familyName) && Bytes.equals(
                        IndexConstants.EMPTY_BYTE, kv.getQualifier()));
          } else {
            match = kv.matchingColumn(familyName, qualifierName);
          }

          if (match) {
            needIndex = true;
            // Only put cells are collected, so a fully covered edit consisting only of deletes
            // leaves the list empty and the row's document is removed.
            if (!isDelete) {
              updatedKeyValues.add(kv);
            }
            break;
          }
        }
        // Example with indexed f:{a,b} and an edit holding f:a and f:b puts: both match, giving
        // BuildWithoutGet with two collected cells; with only f:a the result is BuildWithGet.
        if (fullcover) {
          fullcover = match;
        }
      }
    }
    if (needIndex) {
      if (fullcover) {
        return IndexAction.BuildWithoutGet;
      }
      return IndexAction.BuildWithGet;
    }
    return IndexAction.BuildNothing;
  }

  private IndexWriterConfig getIndexWriterConfig(IndexMetadata meta,
      Configuration conf) throws IndexException {
    return getIndexWriterConfig(meta, conf, false);
  }

  private IndexWriterConfig getIndexWriterConfig(IndexMetadata meta,
      Configuration conf, boolean overwrite) throws IndexException {

    // Fields without their own analyzer fall back to this one through the per-field wrapper.
    Analyzer defaultAnalyzer = new SeparatorAnalyzer();

    Map<byte[], IndexMetadata.IndexFieldMetadata> fieldMetas =
        meta.getFieldMetadatas();
    Map<String, Analyzer> analyzers = new HashMap<String, Analyzer>();

    for (IndexMetadata.IndexFieldMetadata fieldMeta : fieldMetas.values()) {
      byte[] fieldName = fieldMeta.getName();
      // Only tokenized fields that have analyzer metadata get their own analyzer, keyed by the
      // field name read as a string.
      if (fieldMeta.isTokenized()) {
        String analyzerName = fieldMeta.getAnalyzerMetadataName();
        try {
          IndexContext.AnalyzerMetadata analyzerMetadata =
              fieldMeta.getAnalyzerMetadata();
          if (analyzerMetadata != null) {
            analyzers.put(Bytes.toString(fieldName),
                analyzerMetadata.createAnalyzer());
          }
        } catch (Exception e) {
          // A failure to build any field's analyzer fails the whole writer configuration.
          throw new IndexException("Failed to find the analyzer factory for "
              + analyzerName + "!", e);
        }
      }
    }
    Analyzer analyzer = new PerFieldAnalyzerWrapper(defaultAnalyzer, analyzers);

    IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_40, analyzer);
    // Default 48 MB; zero or less leaves Lucene's own RAM buffer setting.
    int ramBufferSize = conf.getInt("hregion.index.writer.ram.buffer.size", 48);
    if (ramBufferSize > 0) {
      LOG.info("The ram buffer size is reset as " + ramBufferSize + "MB!");
      config.setRAMBufferSizeMB(ramBufferSize);
    }

    int mergeFactor = conf.getInt("hregion.index.merge.factor", 30);
    // Merge sizes are in MB, and a value of zero leaves the policy's default. Only the max merge
    // size has a non-zero default, 128.
    double minMergeSize = conf.getFloat("hregion.index.min.merge.size",
          0.0f);
    double maxMergeSize = conf.getFloat("hregion.index.max.merge.size",
        128.0f);
    double maxForceMergeSize = conf.getFloat(
        "hregion.index.max.force.merge.size", 0.0f);

    LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();
    mergePolicy.setMergeFactor(mergeFactor);
    if (minMergeSize > 0.0) {
      LOG.info("The min merge size is reset as " + minMergeSize + "MB!");
      mergePolicy.setMinMergeMB(minMergeSize);
    }
    if (maxMergeSize > 0.0) {
      LOG.info("The max merge size is reset as " + maxMergeSize + "MB!");
      mergePolicy.setMaxMergeMB(maxMergeSize);
    }
    if (maxForceMergeSize > 0.0) {
      LOG.info("The max force merge size is reset as " + maxForceMergeSize
          + "MB!");
      mergePolicy.setMaxMergeMBForForcedMerge(maxForceMergeSize);
    }

    int mergeThreadCount = conf.getInt("hregion.index.merge.threads.max", 3);
    MergeScheduler mergeScheduler = null;
    // One thread or fewer selects serial merging; otherwise concurrent merging is capped at the
    // configured count, default 3.
    if (mergeThreadCount <= 1) {
      mergeScheduler = new SerialMergeScheduler();
    } else {
      mergeScheduler = new ConcurrentMergeScheduler();
      ((ConcurrentMergeScheduler) mergeScheduler)
          .setMaxThreadCount(mergeThreadCount);
    }
    // Segments are kept as separate files rather than packed into compound files.
    mergePolicy.setUseCompoundFile(false);
    config.setMergePolicy(mergePolicy);

    config.setMergeScheduler(mergeScheduler);
    // AppendingCodec writes index files without seeking back, which suits file systems that only
    // append, such as HDFS.
    config.setCodec(new AppendingCodec());
    // Default 30000 ms to wait for the directory's write lock.
    config.setWriteLockTimeout(conf.getLong("hregion.index.writeLock.timeout", 30000));
    int simultaneousIndexingThreads =
        conf.getInt("hregion.simultaneous.index.thread.max", 2);
    // Caps how many threads may index into the writer at once, default 2.
    config.setMaxThreadStates(simultaneousIndexingThreads);

    // CREATE mode replaces any index already in the directory; splitIndex uses it so the split
    // output starts empty on each attempt.
    if (overwrite) {
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
    }
    return config;

  }


  /**
   * Reads the index metadata and configuration from the region and opens in Lucene's default mode.
   */
  private IndexWriterConfig getIndexWriterConfig(HRegion region)
      throws IndexException {
    return getIndexWriterConfig(IndexUtils.getIndexMetadata(region.getTableDesc()),
        region.getConf());
  }

  private IndexWriterConfig getIndexWriterConfig(HRegion region, boolean overwrite)
      throws IndexException {
    return getIndexWriterConfig(IndexUtils.getIndexMetadata(region.getTableDesc()),
        region.getConf(), overwrite);
  }

  /**
   * Holds the parent and daughter directories of a split along with the futures of its tasks.
   */
  private static class SplitContext {
    Directory parent;
    Directory leftDaughter;
    Directory rightDaughter;

    List<Future<Boolean>> tasks;

    public SplitContext() {

    }

    public SplitContext(Directory parent, Directory leftDaughter,
        Directory rightDaughter, List<Future<Boolean>> tasks) {
      super();
      this.parent = parent;
      this.leftDaughter = leftDaughter;
      this.rightDaughter = rightDaughter;
      this.tasks = tasks;
    }

    /**
     * Each directory is closed on its own, so one failure does not stop the rest. The entry keyed
     * by the current thread's name is removed only when tasks is non-null.
     */
    public void clear(Map<String, SplitContext> contexts) {
      try {
        this.parent.close();
      } catch (IOException e) {
        LOG.warn("Failed to close the parent directory!", e);
      }
      try {
        this.leftDaughter.close();
      } catch (IOException e) {
        LOG.warn("Failed to close the left daughter directory!", e);
      }
      try {
        this.rightDaughter.close();
      } catch (IOException e) {
        LOG.warn("Failed to close the right daughter directory!", e);
      }
      if (tasks != null) {
        tasks.clear();
        contexts.remove(Thread.currentThread().getName());
      }
    }
  }

  /**
   * Runs one daughter's index split on splitPool. firstHalf decides which side of the split key
   * the daughter keeps.
   */
  public class SplitTask implements Callable<Boolean> {
    private HRegion region;
    private byte[] splitKey;
    private boolean firstHalf;

    public SplitTask(HRegion region, byte[] splitKey, boolean firstHalf) {
      super();
      this.region = region;
      this.splitKey = splitKey;
      this.firstHalf = firstHalf;
    }

    @Override
    public Boolean call() throws Exception {
      // Nothing reads the returned future, so a failure is logged here.
      try {
        splitIndex(region, splitKey, firstHalf);
      } catch (Exception e) {
        LOG.error("Failed to split the index for the region["
            + region.getRegionNameAsString() + "]!", e);
        throw e;
      }
      return true;
    }
  }

  private void splitIndex(HRegion region, byte[] splitKey, boolean firstHalf)
      throws IOException {
    // Reads from the parent's index and writes into this region's main directory. The temp index
    // is merged only after the split and the writer swap have finished, since mergeIndex uses the
    // writer set by splitIndex.
    Directory input = directories.getOldDirectory();
    Term term = new Term("id", Bytes.toString(splitKey));
    Directory output = directories.getDirectory();
    splitIndex(region, input, output, term, firstHalf);
    mergeIndex(region, writer, directories.getAssistantDirectory());
  }

  private void splitIndex(HRegion region, Directory input, Directory output,
      Term midTerm, boolean firstHalf) throws IOException {
    try {
      String regionName = region.getRegionInfo().getEncodedName();
      String rn = region.getRegionNameAsString();
      LOG.info("Start to split the index for the region[" + rn + "]...");
      long splitStartTime = System.currentTimeMillis();
      // Uses a CREATE-mode config so the output directory is rewritten from scratch rather than
      // appended to.
      PKIndexSplitter splitter =
          new PKIndexSplitter(input, output, midTerm, !firstHalf,
              getIndexWriterConfig(region, true));
      splitWithRetry(splitter);
      long splitEndTime = System.currentTimeMillis();
      LOG.info("The index split from the region[" + this.parentRegionName
          + "] to the region[" + rn + "] is finished! The cost is "
          + (splitEndTime - splitStartTime) + "ms.");

      LOG.info("Updating the split state to " + SplitState.Merging
          + " for the region[" + rn + "]...");
      // Recorded before the writer swap, so a reopen from this point takes preOpen's Merging
      // branch and only merges the temp index instead of splitting again.
      updateDaughterStateWithRetry(regionName, SplitState.Merging);

      LOG.info("Start to switch the index writer for the region[" + rn + "]...");
      // A fresh directory object, cached if configured, is opened on the main path and replaces
      // the one the splitter wrote through, which is then closed.
      Directory directory = null;
      if (maxCacheSize <= 0) {
        directory = LuceneUtils.createDirectory(region);
      } else {
        directory = LuceneUtils.createCachingDirectory(region);
      }
      directories.setDirectory(directory);
      output.close();

      IndexWriter indexWriter = null;
      if (searchMode == IndexSearcher.SearchMode.LastBufferFlush) {
        indexWriter =
            new IndexWriterWithUnflushedReader(directory,
                getIndexWriterConfig(region));
      } else {
        indexWriter = new IndexWriter(directory, getIndexWriterConfig(region));
      }

      // The new writer targets the main directory in Merging state; writes that start after the
      // swap below go there.
      IndexContext.Writer newWriter =
          new IndexContext.Writer(indexWriter, new AtomicInteger(0),
              SplitState.Merging);

      IndexContext.Writer oldWriter = writer;

      // Write paths that copied the old writer still hold references to it; only new calls see the
      // new writer.
      writer = newWriter;

      context.addRegionWriter(regionName, writer);

      LOG.info("Waiting for the old writer for the region["
          + rn + "] released...");

      // Polls every 100 ms. Example: splitTimeout 2500 gives 25 polls, about 2.5 s, after which
      // the split goes on even if references remain.
      if (this.splitTimeout < 0) {
        while (this.regionOpened && oldWriter.getRef() > 0) {
          Thread.sleep(100);
        }
      } else {
        int loop = (int) this.splitTimeout / 100;
        int index = 0;
        while ((this.regionOpened && (index++ < loop) && oldWriter.getRef() > 0)) {
          Thread.sleep(100);
        }
      }

      LOG.info("Committing the index of the old index writer for the region["
          + rn + "]...");
      // If the region closed during the wait, the old writer is neither committed nor closed here.
      if (this.regionOpened) {
        // Commits the temp index so that everything written during the split is on disk before
        // mergeIndex reads it.
        commitWithRetry(oldWriter.getIndexWriter());

        MergeScheduler mergeScheduler =
            oldWriter.getIndexWriter().getConfig().getMergeScheduler();
        // Waits for background merges of the old writer so the temp directory stops changing
        // before it is copied.
        if (mergeScheduler instanceof ConcurrentMergeScheduler) {
          ((ConcurrentMergeScheduler) mergeScheduler).sync();
        }

        LOG.info("Switching the searchers for the region[" + rn + "] to the state "
            + SplitState.Merging);
        this.context.updateRegionSearcherCachers(region, SplitState.Merging);

        LOG.info("Closing the old index writer for the region[" + rn + "]...");
        // Closing the old writer releases the temp directory's write lock, whose index is about to
        // be merged.
        closeIndexWriterWithRetry(oldWriter.getIndexWriter());
      }
    } catch (Exception e) {
      // Any failure, including an interrupted sleep, becomes an IOException for SplitTask to log.
      throw new IOException("Failed to split the index!", e);
    }
  }

  private void mergeIndex(HRegion region, IndexContext.Writer writer, Directory dir)
      throws IOException {
    try {
      // Does nothing once the region is closed; a reopen in Merging state runs the merge again.
      if (regionOpened) {
        String regionName = region.getRegionInfo().getEncodedName();
        String rn = region.getRegionNameAsString();
        // do merge
        LOG.info("Merging the index for the region[" + rn + "]...");

        long startTime = System.currentTimeMillis();

        // Copies the temp index's segments into the writer's directory, then commits so the merged
        // index is durable before the nodes change.
        addIndexesWithRetry(writer.getIndexWriter(), dir);
        commitWithRetry(writer.getIndexWriter());
        long endTime = System.currentTimeMillis();
        LOG.info("The index merge for the region[" + rn + "] is finished! The cost is "
            + (endTime - startTime) + "ms.");
        // The writer reaches Done before the daughter node does, and searchers switch before the
        // state returns to NoSplit, which is what lets preSplit accept the next split.
        writer.setState(SplitState.Done);
        // register the result for the daughter and parent
        LOG.info("Updating the split state to " + SplitState.Done
            + " for the region[" + rn + "]...");
        // A crash after this point leaves a Done node, which preOpen's Done branch cleans up on
        // the next open.
        updateDaughterStateWithRetry(regionName, SplitState.Done);
        LOG.info("Deleting the split nodes for the region[" + rn + "]...");
        // Removes the daughter under the parent without touching the parent's delete flag, unlike
        // deleteDaughter(parent, daughter).
        directlyDeleteDaughterWithRetry(parentRegionName, regionName);
        deleteDaughterWithRetry(regionName);
        LOG.info("Switching the searchers for the region[" + rn + "] to the state "
            + SplitState.Done);
        this.context.updateRegionSearcherCachers(region, SplitState.Done);
        writer.setState(SplitState.NoSplit);
        LOG.info("Deleting the temp index for the region[" + rn + "]...");
        // clear the environment for the split
        deletePathWithRetry(region, tempIndexPath);
      }
    } catch (Exception e) {
      // Wrapped as IOException; SplitTask and preOpen's retry handle it from there.
      throw new IOException("Failed to merge the temp index into the main one!", e);
    }
  }

  private IndexDaughterData getDaughterData(String daughter)
      throws IndexException {
    try {
      // KeeperException is turned into IndexException so that callers inside a Retriable retry it.
      // preOpen treats a null result as no split node.
      return IndexSplitUtil.getDaughterData(daughter, watcher);
    } catch (KeeperException e) {
      throw new IndexException("Failed to get the data of the daughter["
          + daughter + "] from the zookeeper!", e);
    }
  }

  private IndexParentData getParentData(String parent) throws IndexException {
    try {
      return IndexSplitUtil.getParentData(parent, watcher);
    } catch (KeeperException e) {
      throw new IndexException("Failed to get the data of the parent["
          + parent + "] from the zookeeper!", e);
    }
  }

  private void deleteDaughter(String daughter) throws IndexException {
    try {
      IndexSplitUtil.deleteDaughter(daughter, watcher);
    } catch (KeeperException e) {
      throw new IndexException("Failed to delete the daughter[" + daughter + "]!", e);
    }
  }

  private void deleteDaughterWithRetry(final String daughter) throws IndexException {
    // -1 makes the retries unlimited, ending only on success or region close.
    RetryExecutor executor = new RetryExecutor(-1);
    executor.execute(new Retriable() {
      @Override
      public void retryFailed() {
      }

      @Override
      public Object execute(int retryTime) throws IndexException {
        try {
          IndexSplitUtil.deleteDaughter(daughter, watcher);
          return null;
        } catch (KeeperException e) {
          throw new IndexException("Failed to delete the daughter["
              + daughter + "]!", e);
        }
      }
    });
  }

  private void deleteDaughters(String parent) throws IndexException {
    try {
      // Removes every daughter node registered under the parent, as onSplit needs before
      // recreating them.
      IndexSplitUtil.deleteAllDaughtersOfParent(parent, watcher);
    } catch (KeeperException e) {
      throw new IndexException("Failed to delete the daughters of the parent["
          + parent + "]!", e);
    }
  }

  private void deleteDaughter(String parent, String daughter)
      throws IndexException {
    try {
      IndexParentData parentData = IndexSplitUtil.getParentData(parent, watcher);
      if (parentData != null) {
        // Marks the parent deletable before removing this daughter from it.
        parentData.setDel(true);
        IndexSplitUtil.transitionParentState(parent, parentData, watcher);
      }
      IndexSplitUtil.deleteDaughter(parent, daughter, watcher);
    } catch (KeeperException e) {
      throw new IndexException("Failed to delete the daughter[" + daughter
          + "] from the parent[" + parent + "]!", e);
    }
  }

  private void directlyDeleteDaughterWithRetry(final String parent, final String daughter)
      throws IndexException {
    RetryExecutor executor = new RetryExecutor(-1);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        try {
          IndexSplitUtil.deleteDaughter(parent, daughter, watcher);
          return null;
        } catch (KeeperException e) {
          throw new IndexException("Failed to delete the daughter["
              + daughter + "] from the parent[" + parent + "]!", e);
        }
      }
    });
  }

  private void deleteParent(String parent) throws IndexException {
    try {
      // Used by onSplit's failure path to drop the parent node created for a split that could not
      // be registered.
      IndexSplitUtil.deleteExpiredParent(parent, watcher);
    } catch (KeeperException e) {
      throw new IndexException("Failed to delete the split nodes for the parent["
          + parent + "]!", e);
    }
  }

  private void updateParentData(String parent, IndexParentData data) throws IndexException {
    try {
      // Both the missing-node case and other ZooKeeper errors end in the same IndexException.
      IndexSplitUtil.transitionParentState(parent, data, watcher);
    } catch (KeeperException.NoNodeException e) {
      throw new IndexException("Failed to update the data of the parent["
          + parent + "]!", e);
    } catch (KeeperException e) {
      throw new IndexException("Failed to update the data of the parent["
          + parent + "]!", e);
    }
  }

  private void updateDaughterStateWithRetry(final String daughter, final IndexContext.SplitState state)
      throws IndexException {
    RetryExecutor executor = new RetryExecutor(-1);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        // Reads the current daughter data and writes it back with only the state changed. The node
        // has to exist: a null result makes setSplitState throw a NullPointerException, which is
        // not retried.
        IndexDaughterData daughterData = getDaughterData(daughter);
        daughterData.setSplitState(state);
        try {
          IndexSplitUtil.transitionDaughterState(daughter, daughterData, watcher);
          return null;
        } catch (KeeperException.NoNodeException e) {
          throw new IndexException("Failed to update the state of the parent["
              + daughter + "]!", e);
        } catch (KeeperException e) {
          throw new IndexException("Failed to update the state of the parent["
              + daughter + "]!", e);
        }
      }
    });
  }

  private void createIndexSplitNodes(String parent, String indexPath,
      String firstDaughter, String secondDaughter, byte[] splitkey)
      throws IndexException {
    try {
      // Both ZooKeeper and I/O errors become IndexException, which lets onSplit's catch remove the
      // partly created nodes.
      IndexSplitUtil.createIndexSplitNodes(parent, indexPath, firstDaughter, secondDaughter, splitkey, watcher);
    } catch (KeeperException e) {
      throw new IndexException(
          "Failed to create the split nodes for the parent["
              + parent + "]!", e);
    } catch (IOException e) {
      throw new IndexException(
          "Failed to create the split nodes for the parent["
              + parent + "]!", e);
    }
  }

  private void splitWithRetry(final PKIndexSplitter splitter) throws IndexException {
    // The whole split is rerun until it succeeds or the region closes.
    RetryExecutor executor = new RetryExecutor(-1);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        try {
          splitter.split();
          return null;
        } catch (IOException e) {
          throw new IndexException("Failed to split the index!", e);
        }
      }
    });
  }

  private void commitWithRetry(final IndexWriter writer) throws IndexException {
    // Retried without limit while the region stays open; used for the old writer and for the merge
    // commit.
    RetryExecutor executor = new RetryExecutor(-1);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        try {
          writer.commit();
          return null;
        } catch (IOException e) {
          throw new IndexException("Failed to commit the index!", e);
        }
      }
    });
  }

  private void closeIndexWriterWithRetry(final IndexWriter writer) throws IndexException {
    // Retried without limit while the region stays open.
    RetryExecutor executor = new RetryExecutor(-1);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        try {
          writer.close();
          return null;
        } catch (IOException e) {
          throw new IndexException("Failed to close the index writer!", e);
        }
      }
    });
  }

  private void addIndexesWithRetry(final IndexWriter writer, final Directory dir) throws IndexException {
    RetryExecutor executor = new RetryExecutor(-1);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        try {
          // Copies the segments of the whole directory into the writer; retried without limit
          // while the region stays open.
          writer.addIndexes(dir);
          return null;
        } catch (IOException e) {
          throw new IndexException("Failed to merge the temp index into the main one!", e);
        }
      }
    });
  }

  private void deletePath(HRegion region, String path) throws IndexException {
    FileSystem fs = region.getFilesystem();
    try {
      // A null path or a path that does not exist is a no-op; an existing one is deleted
      // recursively.
      if (path != null) {
        Path indexPath = new Path(path);
        if (fs.exists(indexPath)) {
          fs.delete(indexPath, true);
        }
      }
    } catch (IOException e) {
      LOG.error("Failed to delete the directory[" + path + "]!", e);
      throw new IndexException("Failed to delete the directory[" + path + "]!", e);
    }
  }

  private void deletePathWithRetry(final HRegion region, final String path)
      throws IndexException {
    // Retried without limit while the region stays open, so the temp index left after a merge is
    // removed.
    RetryExecutor executor = new RetryExecutor(-1);
    executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        deletePath(region, path);
        return null;
      }
    });
  }

  private <T> Future<T> submitCallableWithRetry(
      final ExecutorService pool, final Callable<T> task)
      throws IndexException {

    RetryExecutor executor = new RetryExecutor(-1);
    // Only the submission is retried; the task's own failure shows up only in the returned Future.
    return (Future<T>) executor.execute(new Retriable() {
      @Override
      public Object execute(int retryTime) throws IndexException {
        try {
          return pool.submit(task);
        } catch (Exception e) {
          throw new IndexException("Failed to submit task!", e);
        }
      }
    });
  }
}
