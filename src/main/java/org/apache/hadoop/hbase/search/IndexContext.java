/*
 * Keeps one process-wide registry of per-region Lucene index state, keyed by region name: writers
 * with a reference count and split state, the directories those writers use, and cached searchers.
 * Three thread pools (flush, split and search) are each built on first request from the requesting
 * region's configuration and shut down by close. A region's searcher cachers are built on demand
 * from its registered writer, with an extra assistant searcher over the old or assistant directory
 * while the writer is Splitting or Merging. updateRegionSearcherCachers rebuilds or trims those
 * cachers as the split state moves forward. The nested AnalyzerMetadata types pair an analyzer
 * with the query parsers for match, contain, start-with, end-with and range queries.
 */
package org.apache.hadoop.hbase.search;

import com.chenlb.mmseg4j.analysis.ComplexAnalyzer;
import com.chenlb.mmseg4j.analysis.MaxWordAnalyzer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.search.analysis.SeparatorAnalyzer;
import org.apache.hadoop.hbase.search.analysis.SizableNGramAnalyzer;
import org.apache.hadoop.hbase.search.analysis.WhitespaceAnalyzerFactory;
import org.apache.hadoop.hbase.search.query.parser.ClassicQueryParser;
import org.apache.hadoop.hbase.search.query.parser.QueryParser;
import org.apache.hadoop.hbase.search.query.parser.RangeQueryParserFactory;
import org.apache.hadoop.hbase.search.query.parser.SimpleClassicQueryParser;
import org.apache.hadoop.hbase.search.query.parser.SpanQueryParser;
import org.apache.hadoop.hbase.search.query.parser.TermQueryParser;
import org.apache.hadoop.hbase.search.query.parser.WildcardQueryParser;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * This class contains the index context and has some util functions to get thread pools, writers for 
 * each region, etc.
 */
public class IndexContext {
  private static final Log LOG = LogFactory.getLog(IndexContext.class);

  /**
   * Created eagerly when the class loads; the private constructor makes this the only instance,
   * reached through current().
   */
  private static IndexContext current = new IndexContext();
  // keeps the writers for each hbase region
  private Map<String, Writer> writers = new ConcurrentHashMap<String, IndexContext.Writer>();
  // keeps the searcher cachers for each hbase region
  private Map<String, SearcherCachers> searcherCachersMap = new ConcurrentHashMap<String, IndexContext.SearcherCachers>();
  // keeps the Directories for each hbase region
  private Map<String, Directories> directoriesMap = new ConcurrentHashMap<String, IndexContext.Directories>();

  // the thread pool used to search the index
  private ExecutorService searcherPool = null;
  /**
   * Lock and flag for double-checked creation of the search pool; the flag is volatile so a thread
   * that reads true also sees the pool assigned before the flag was set.
   */
  private Object searcherPoolLock = new Object();
  private volatile boolean searcherPoolInitialized = false;

  // the thread pool used to split the index
  private ExecutorService splitPool = null;
  /**
   * Same double-checked pattern as the search pool, guarding the split pool.
   */
  private Object splitPoolLock = new Object();
  private volatile boolean splitPoolInitialized = false;

  // the thread pool used to flush the index
  private ExecutorService flushPool = null;
  /**
   * Same double-checked pattern, guarding the flush pool.
   */
  private Object flushPoolLock = new Object();
  private volatile boolean flushPoolInitialized = false;

  private IndexContext() {
  }

  public static IndexContext current() {
    return current;
  }

  /**
   * Only the first caller's region configuration is read; later calls return the same pool
   * whatever region they pass.
   */
  public ExecutorService getFlushPool(HRegion region) {
    if (!flushPoolInitialized) {
      synchronized (flushPoolLock) {
        if (!flushPoolInitialized) {
          Configuration conf = region.getConf();
          // A missing key leaves the maximum unbounded.
          int flushPoolSize = conf.getInt("hregion.index.flush.threads.max",
              Integer.MAX_VALUE);
          // Zero or a negative setting is also treated as unbounded rather than passed to
          // ThreadPoolExecutor, which would reject it.
          if (flushPoolSize <= 0) {
            flushPoolSize = Integer.MAX_VALUE;
          }
          // Idle time in seconds before a thread ends, 60 when unset; the same key is shared by
          // all three pools.
          long keepAliveTime = conf.getLong("hregion.index.threads.keepalivetime", 60);
          // A SynchronousQueue holds no tasks, so each submit either goes to an idle thread or
          // starts a new one up to the maximum; beyond that the default policy throws
          // RejectedExecutionException. allowCoreThreadTimeOut lets even the single core thread
          // end when idle.
          flushPool = new ThreadPoolExecutor(1, flushPoolSize, keepAliveTime, TimeUnit.SECONDS,
              new SynchronousQueue<Runnable>(), new DaemonThreadFactory());
          ((ThreadPoolExecutor) flushPool).allowCoreThreadTimeOut(true);
          // Set only after the pool is fully built, so threads skipping the lock never see a
          // half-made pool.
          flushPoolInitialized = true;
        }
      }
    }
    return flushPool;
  }

  /**
   * Built once from the first caller's region configuration, in the same way as the flush pool but
   * with two core threads.
   */
  public ExecutorService getSplitPool(HRegion region) {
    if (!splitPoolInitialized) {
      synchronized (splitPoolLock) {
        if (!splitPoolInitialized) {
          Configuration conf = region.getConf();
          int splitPoolSize = conf.getInt("hregion.index.split.threads.max", Integer.MAX_VALUE);
          // The core size here is 2 and ThreadPoolExecutor throws IllegalArgumentException when
          // the maximum is below the core size, so a setting of 1 or less becomes unbounded; for
          // example, 1 gives Integer.MAX_VALUE.
          if (splitPoolSize <= 1) {
            splitPoolSize = Integer.MAX_VALUE;
          }
          long keepAliveTime = conf.getLong("hregion.index.threads.keepalivetime", 60);
          splitPool = new ThreadPoolExecutor(2, splitPoolSize, keepAliveTime, TimeUnit.SECONDS,
              new SynchronousQueue<Runnable>(), new DaemonThreadFactory());
          ((ThreadPoolExecutor) splitPool).allowCoreThreadTimeOut(true);
          splitPoolInitialized = true;
        }
      }
    }

    return splitPool;
  }

  /**
   * Built once from the first caller's region configuration; one core thread that may time out, a
   * hand-off queue, and no upper bound unless the setting is positive.
   */
  public ExecutorService getSearcherPool(HRegion region) {
    if (!searcherPoolInitialized) {
      synchronized (searcherPoolLock) {
        if (!searcherPoolInitialized) {
          int poolSize = region.getConf().getInt("hregion.index.search.threads.max",
              Integer.MAX_VALUE);
          if (poolSize <= 0) {
            poolSize = Integer.MAX_VALUE;
          }
          long keepAliveTime = region.getConf()
              .getLong("hregion.index.threads.keepalivetime", 60);
          searcherPool = new ThreadPoolExecutor(1, poolSize, keepAliveTime, TimeUnit.SECONDS,
              new SynchronousQueue<Runnable>(), new DaemonThreadFactory());
          ((ThreadPoolExecutor) searcherPool).allowCoreThreadTimeOut(true);
          searcherPoolInitialized = true;
        }
      }
    }
    return searcherPool;
  }

  /**
   * A second call with the same name replaces the earlier writer in the map; the replaced writer
   * is not closed here.
   */
  public void addRegionWriter(String regionName, Writer writer) {
    this.writers.put(regionName, writer);
  }

  public void addRegionDirectories(String regionName, Directories directories) {
    this.directoriesMap.put(regionName, directories);
  }

  /**
   * Returns null when no directories were registered under this name.
   */
  public Directories getRegionDirectories(String regionName) {
    return this.directoriesMap.get(regionName);
  }

  /**
   * Returns null when no writer is registered; callers must use the same name string that was used
   * to add it.
   */
  public Writer getRegionWriter(String regionName) {
    return this.writers.get(regionName);
  }

  /**
   * Lookup only: returns null if the cachers have not been built yet, unlike the HRegion overload,
   * which builds them.
   */
  public SearcherCachers getRegionSearcherCachers(String regionName) {
    return this.searcherCachersMap.get(regionName);
  }

  /**
   * Builds and caches the region's searchers on first use, then returns the cached ones. The
   * writer must already be registered, and in Splitting or Merging state the region's Directories
   * must be registered too.
   */
  public SearcherCachers getRegionSearcherCachers(final HRegion region) throws IOException {
    // The key is the encoded region name, so the String-keyed methods must be called with that
    // same encoded name to reach these entries.
    String regionName = region.getRegionInfo().getEncodedName();
    if (this.searcherCachersMap.get(regionName) == null) {
      // Locks on the region object, the same monitor used by updateRegionSearcherCachers, so
      // building and swapping cachers for one region never interleave.
      synchronized (region) {
        // Checked again under the lock because another thread may have built the cachers while
        // this one waited.
        if (this.searcherCachersMap.get(regionName) == null) {
          Writer writer = this.writers.get(regionName);
          // Without a writer there is nothing to open a reader from, so the lookup fails instead
          // of caching an empty entry.
          if (writer == null) {
            throw new IOException("The index writer for the region["
                + region.getRegionNameAsString() + "] is null, could not create the index searcher!");
          }
          IndexMetadata metadata = IndexUtils.getIndexMetadata(region.getTableDesc());
          IndexSearcher.SearchMode searchMode = metadata.getSearchMode();

          SearcherCachers cachers = new SearcherCachers();

          DirectoryReader reader = null;
          // In any mode other than LastCommit, the reader is opened near-real-time from the writer
          // with deletes applied, so uncommitted changes are searchable. LastCommit opens the
          // writer's directory and sees only committed data.
          if (searchMode != IndexSearcher.SearchMode.LastCommit) {
            reader = DirectoryReader.open(writer.getIndexWriter(), true);
          } else {
            reader = DirectoryReader.open(writer.getIndexWriter().getDirectory());
          }
          org.apache.lucene.search.IndexSearcher searcher = new org.apache.lucene.search.IndexSearcher(reader);
          IndexSearcherCacher cacher = new IndexSearcherCacher(searcher);
          cachers.indexSearcherCacher = cacher;

          Directories dirs = this.directoriesMap.get(regionName);
          org.apache.lucene.search.IndexSearcher assistantSearcher = null;
          IndexSearcherCacher assistantSearcherCacher = null;
          // The assistant searcher follows the writer's split state at build time; NoSplit and
          // Done get only the main searcher.
          switch (writer.state) {
          case Splitting:
            // create the assistant index searcher for the old directory
            assistantSearcher = new org.apache.lucene.search.IndexSearcher(openAssistantReader(dirs.getOldDirectory(), reader));
            assistantSearcherCacher = new IndexSearcherCacher(assistantSearcher);
            cachers.setAssistantIndexSearcherCacher(assistantSearcherCacher);
            break;
          case Merging:
            // create the assistant index searcher for the assistant directory
            assistantSearcher = new org.apache.lucene.search.IndexSearcher(openAssistantReader(dirs.getAssistantDirectory(), reader));
            assistantSearcherCacher = new IndexSearcherCacher(assistantSearcher);
            cachers.setAssistantIndexSearcherCacher(assistantSearcherCacher);
            break;
          default:
            break;
          }
          // Published only after every reader has opened; on any exception above, the map keeps no
          // entry and the next call retries.
          this.searcherCachersMap.put(regionName, cachers);
        }
      }
    }
    // Read from the map rather than a local variable, since on the fast path another thread built
    // the entry.
    return this.searcherCachersMap.get(regionName);
  }

  /**
   * if the index splitter state changed, then update the searcher cachers
   */
  public boolean updateRegionSearcherCachers(final HRegion region,
      SplitState state) throws IOException {
    // Returns true when the cachers were rebuilt or trimmed, and false when nothing was changed.
    String regionName = region.getRegionInfo().getEncodedName();
    // NoSplit as a target never triggers work, even if the writer is in a later state.
    if (state == SplitState.NoSplit) { // nothing todo
      return false;
    }
    // Same region monitor as the building method, so a build cannot run halfway through a swap.
    synchronized (region) {
      // If no cachers were cached yet there is nothing to replace; the next
      // getRegionSearcherCachers call builds them from the writer's current state.
      SearcherCachers oldCachers = this.getRegionSearcherCachers(regionName);
      if (oldCachers == null) { // nothing todo
        return false;
      }
      IndexMetadata metadata = IndexUtils.getIndexMetadata(region.getTableDesc());
      IndexSearcher.SearchMode searchMode = metadata.getSearchMode();

      Writer writer = this.writers.get(regionName);
      // The requested state is compared with the writer's state, not with whatever state the
      // cached searchers were built for.
      SplitState currentState = writer.state;
      LOG.info("Current state is " + currentState + "; New state is " + state);
      Directories dirs = this.directoriesMap.get(regionName);
      // Compares by enum order NoSplit, Splitting, Merging, Done. A Splitting request while the
      // writer is Merging (1 < 2) is ignored. A Merging request while the writer is Merging is
      // accepted and rebuilds the cachers.
      if (currentState == SplitState.NoSplit || state.ordinal() < currentState.ordinal()) {
        return false;
      }

      SearcherCachers cachers = null;
      DirectoryReader reader = null;
      org.apache.lucene.search.IndexSearcher searcher = null;
      IndexSearcherCacher cacher = null;

      DirectoryReader assistantReader = null;
      org.apache.lucene.search.IndexSearcher assistantSearcher = null;
      IndexSearcherCacher assistantCacher = null;
      switch (state) {
      // Builds a new main searcher and an assistant over the assistant directory, publishes them,
      // and only then releases the old pair, so new lookups never get a released searcher.
      case Merging:
        cachers = new SearcherCachers();

        if (searchMode != IndexSearcher.SearchMode.LastCommit) {
          reader = DirectoryReader.open(writer.getIndexWriter(), true);
        } else {
          reader = DirectoryReader.open(writer.getIndexWriter().getDirectory());
        }
        searcher = new org.apache.lucene.search.IndexSearcher(reader);
        cacher = new IndexSearcherCacher(searcher);
        cachers.indexSearcherCacher = cacher;

        // Uses the field directly, unlike the building method's getter, and reads the same
        // directory.
        assistantReader = openAssistantReader(dirs.assistantDirectory, reader);
        assistantSearcher = new org.apache.lucene.search.IndexSearcher(assistantReader);
        assistantCacher = new IndexSearcherCacher(assistantSearcher);
        cachers.assistantIndexSearcherCacher = assistantCacher;
        this.searcherCachersMap.put(regionName, cachers);

        // close the old cachers
        this.releaseSearcherCachers(regionName, oldCachers);
        break;
      // Same steps as Merging, except that the assistant reads the old directory.
      case Splitting:
        cachers = new SearcherCachers();

        if (searchMode != IndexSearcher.SearchMode.LastCommit) {
          reader = DirectoryReader.open(writer.getIndexWriter(), true);
        } else {
          reader = DirectoryReader.open(writer.getIndexWriter().getDirectory());
        }
        searcher = new org.apache.lucene.search.IndexSearcher(reader);
        cacher = new IndexSearcherCacher(searcher);
        cachers.indexSearcherCacher = cacher;

        assistantReader = openAssistantReader(dirs.oldDirectory, reader);
        assistantSearcher = new org.apache.lucene.search.IndexSearcher(assistantReader);
        assistantCacher = new IndexSearcherCacher(assistantSearcher);
        cachers.setAssistantIndexSearcherCacher(assistantCacher);
        // Stored before the old cachers are released, as in the Merging branch.
        this.searcherCachersMap.put(regionName, cachers);
        // close the old cachers
        this.releaseSearcherCachers(regionName, oldCachers);
        break;
      // Only the assistant is dropped here. The main cacher stays in place, since the region's
      // index now lives only in the writer's directory. Cachers built after the writer reached
      // Done have no assistant.
      case Done:
        // splitting finished, so release the assistant searcher cacher
        if (oldCachers.getAssistantIndexSearcherCacher() != null) {
          // A failure to release is logged inside releaseSearcherCacher and does not stop the
          // state change.
          this.releaseSearcherCacher(regionName, oldCachers.getAssistantIndexSearcherCacher());
        }
        // The existing SearcherCachers object is changed in place and stays in the map, so later
        // lookups get it without an assistant.
        oldCachers.setAssistantIndexSearcherCacher(null);
        break;
      default:
        break;
      }
      // Returned for every state that passed the checks, including Done when there was no
      // assistant to drop.
      return true;
    }
  }
  
  /**
   * Opens the assistant reader of a split state; if that fails, the main reader opened just before
   * it is closed.
   */
  private static DirectoryReader openAssistantReader(Directory directory, DirectoryReader reader)
      throws IOException {
    try {
      // Opens the directory's last commit, not a near-real-time view.
      return DirectoryReader.open(directory);
    } catch (IOException e) {
      // The caller has not stored the main reader anywhere yet, so it is closed here and the
      // original exception is rethrown.
      reader.close();
      throw e;
    }
  }

  /**
   * Hands the cacher's current searcher back through release; an IOException is logged, not
   * thrown, so the caller's state change goes on.
   */
  private void releaseSearcherCacher(String regionName, IndexSearcherCacher cacher) {
    try {
      cacher.release(cacher.getCurrentIndexSearcher());
    } catch (IOException e) {
      LOG.warn("Failed to release the assistant index searcher cacher for region["
          + regionName + "]!", e);
    }
  }

  /**
   * Releases the current searcher of each cacher, unlike removeRegionSearcherCachers, which calls
   * close. Each cacher has its own try, so a failure on the assistant does not skip the main one.
   */
  private void releaseSearcherCachers(String regionName,
      SearcherCachers cachers) {
    if (cachers.assistantIndexSearcherCacher != null) {
      try {
        cachers.assistantIndexSearcherCacher.release(cachers.assistantIndexSearcherCacher
            .getCurrentIndexSearcher());
      } catch (IOException e) {
        LOG.warn("Failed to close the assistant index searcher cacher for region[" + regionName
            + "]!", e);
      }
    }
    if (cachers.indexSearcherCacher != null) {
      try {
        cachers.indexSearcherCacher.release(cachers.indexSearcherCacher.getCurrentIndexSearcher());
      } catch (IOException e) {
        LOG.warn("Failed to close the index searcher cacher for region[" + regionName + "]!", e);
      }
    }
  }

  /**
   * Closes up to three directories, each in its own try so one failure does not skip the rest. The
   * finally removes the entry even if a close throws an unchecked exception.
   */
  public void removeRegionDirectories(String regionName) {
    Directories directories = directoriesMap.get(regionName);
    if (directories != null) {
      try {
        if (directories.getDirectory() != null) {
          try {
            directories.getDirectory().close();
          } catch (IOException e) {
            LOG.warn("Failed to close the directory!", e);
          }
        }
        if (directories.getOldDirectory() != null) {
          try {
            directories.getOldDirectory().close();
          } catch (IOException e) {
            LOG.warn("Failed to close the old directory!", e);
          }
        }
        if (directories.getAssistantDirectory() != null) {
          try {
            directories.getAssistantDirectory().close();
          } catch (IOException e) {
            LOG.warn("Failed to close the assistant directory!", e);
          }
        }
      } finally {
        this.directoriesMap.remove(regionName);
      }
    }
  }

  /**
   * Closes both cachers, each in its own try, and always removes the map entry, even when no
   * cachers were present.
   */
  public void removeRegionSearcherCachers(String regionName) {
    try {
      SearcherCachers cachers = this.searcherCachersMap.get(regionName);
      if (cachers != null) {
        if (cachers.assistantIndexSearcherCacher != null) {
          try {
            cachers.assistantIndexSearcherCacher.close();
          } catch (IOException e) {
            LOG.warn("Failed to close the assistant index searcher cacher!", e);
          }
        }
        if (cachers.indexSearcherCacher != null) {
          try {
            cachers.indexSearcherCacher.close();
          } catch (IOException e) {
            LOG.warn("Failed to close the index searcher cacher!", e);
          }
        }
      }
    } finally {
      this.searcherCachersMap.remove(regionName);
    }
  }

  /**
   * Closes the IndexWriter whatever its reference count, and removes the entry even if close
   * fails.
   */
  public void removeRegionWriter(String regionName) {
    try {
      if (this.writers.get(regionName) != null) {
        this.writers.get(regionName).indexWriter.close();
      }
    } catch (IOException e) {
      LOG.warn("Failed to close the index writer!", e);
    } finally {
      this.writers.remove(regionName);
    }
  }

  /**
   * Searchers go first because their readers come from the writer or its directory. The writer
   * goes next because closing it still writes to its directory, and the directories go last.
   */
  public void clear(String regionName) throws IOException {
    this.removeRegionSearcherCachers(regionName);
    this.removeRegionWriter(regionName);
    this.removeRegionDirectories(regionName);
  }
  
  /**
   * The flush pool gets shutdown, so running flushes finish, while the split and search pools get
   * shutdownNow, which interrupts running tasks. No call waits for termination, and the per-region
   * maps are left untouched.
   */
  public void close() {
    LOG.info("Shutting down the thread pools used in the index...");
    
    // Pools never requested are still null and are skipped.
    if (flushPool != null && !flushPool.isShutdown()) {
      flushPool.shutdown();
    }
    if (splitPool != null && !splitPool.isShutdown()) {
      splitPool.shutdownNow();
    }
    if (searcherPool != null && !searcherPool.isShutdown()) {
      searcherPool.shutdownNow();
    }
  }
  /**
   * Pairs a region's IndexWriter with a reference counter and the split state that decides which
   * assistant searcher the cachers get.
   */
  public static class Writer {
    private IndexWriter indexWriter;
    /**
     * The initializer is overwritten by the constructor argument, so the counter object is the one
     * the caller passed and may be shared with it.
     */
    private AtomicInteger ref = new AtomicInteger(0);
    private SplitState state;

    public Writer(IndexWriter indexWriter, AtomicInteger ref, SplitState state) {
      this.indexWriter = indexWriter;
      this.ref = ref;
      this.state = state;
    }

    /**
     * Returns the count after the increment.
     */
    public int incRef() {
      return this.ref.incrementAndGet();
    }

    /**
     * Returns the count after the decrement; nothing here acts when it reaches zero.
     */
    public int decRef() {
      return this.ref.decrementAndGet();
    }

    public int getRef() {
      return this.ref.get();
    }

    public void setState(SplitState state) {
      this.state = state;
    }

    public SplitState getState() {
      return this.state;
    }

    public IndexWriter getIndexWriter() {
      return indexWriter;
    }

    public void setIndexWriter(IndexWriter indexWriter) {
      this.indexWriter = indexWriter;
    }

  }

  /**
   * Holds the main searcher cacher over the writer's index and, only during Splitting or Merging,
   * an assistant cacher; the assistant is null otherwise.
   */
  public static class SearcherCachers {
    private IndexSearcherCacher assistantIndexSearcherCacher;
    private IndexSearcherCacher indexSearcherCacher;

    public SearcherCachers() {

    }
    
    /**
     * Argument order is main first, then assistant.
     */
    public SearcherCachers(IndexSearcherCacher indexSearcherCacher,
        IndexSearcherCacher assistantIndexSearcherCacher) {
      this.indexSearcherCacher = indexSearcherCacher;
      this.assistantIndexSearcherCacher = assistantIndexSearcherCacher;
    }

    public IndexSearcherCacher getAssistantIndexSearcherCacher() {
      return assistantIndexSearcherCacher;
    }

    public void setAssistantIndexSearcherCacher(
        IndexSearcherCacher assistantIndexSearcherCacher) {
      this.assistantIndexSearcherCacher = assistantIndexSearcherCacher;
    }

    public IndexSearcherCacher getIndexSearcherCacher() {
      return indexSearcherCacher;
    }

    public void setIndexSearcherCacher(IndexSearcherCacher indexSearcherCacher) {
      this.indexSearcherCacher = indexSearcherCacher;
    }
  }

  /**
   * Declaration order matters: updateRegionSearcherCachers compares ordinals, so reordering the
   * constants changes which transitions it accepts.
   */
  public static enum SplitState {
    NoSplit, // the original state
    Splitting, // the assistant searcher reads the old directory
    Merging, // the assistant searcher reads the assistant directory
    Done // splitting finished
  }

  /**
   * The main directory is used by the writer; the old directory is read during Splitting and the
   * assistant directory during Merging. removeRegionDirectories closes all that are set.
   */
  public static class Directories {
    private Directory directory; // the directory for index data
    private Directory assistantDirectory;
    private Directory oldDirectory;

    public Directories() {
    }

    /**
     * Argument order is main, assistant, old, which differs from the field order used by the state
     * switch.
     */
    public Directories(Directory directory, Directory assistantDirectory,
        Directory oldDirectory) {
      this.directory = directory;
      this.assistantDirectory = assistantDirectory;
      this.oldDirectory = oldDirectory;
    }

    public Directory getDirectory() {
      return directory;
    }

    public void setDirectory(Directory directory) {
      this.directory = directory;
    }

    public Directory getAssistantDirectory() {
      return assistantDirectory;
    }

    public void setAssistantDirectory(Directory assistantDirectory) {
      this.assistantDirectory = assistantDirectory;
    }

    public Directory getOldDirectory() {
      return oldDirectory;
    }

    public void setOldDirectory(Directory oldDirectory) {
      this.oldDirectory = oldDirectory;
    }

  }
  
  /**
   * Creates the analyzer and the query parsers used by the index
   */
  public static interface AnalyzerMetadata {
    /**
     * Each implementation below returns a new analyzer on every call.
     */
    Analyzer createAnalyzer();

    QueryParser createMatchQueryParser();

    QueryParser createContainQueryParser();

    QueryParser createStartWithQueryParser();

    QueryParser createEndWithQueryParser();

    QueryParser createRangeQueryParser();
  }

  /**
   * Whitespace tokenizing from the factory, the classic parser for the four text query kinds, and
   * the shared range parser.
   */
  public static class WhiteSpaceAnalyzerMetadata implements AnalyzerMetadata {

    @Override
    public Analyzer createAnalyzer() {
      return new WhitespaceAnalyzerFactory().createAnalyzer();
    }

    @Override
    public QueryParser createMatchQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createContainQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createRangeQueryParser() {
      // Every implementation builds its range parser through this same factory.
      return new RangeQueryParserFactory().createQueryParser();
    }
  }

  /**
   * Uses Lucene's StopAnalyzer with its default stop set at the 4.0 compatibility level, and the
   * classic parser for text queries.
   */
  public static class StopAnalyzerMetadata implements AnalyzerMetadata {

    @Override
    public Analyzer createAnalyzer() {
      return new StopAnalyzer(Version.LUCENE_40);
    }

    @Override
    public QueryParser createMatchQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createContainQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createRangeQueryParser() {
      return new RangeQueryParserFactory().createQueryParser();
    }
  }

  /**
   * Tokens are split on one separator character. Match uses a term parser and contain, start-with
   * and end-with use a wildcard parser.
   */
  public static class SeparatorAnalyzerMetadata implements AnalyzerMetadata {
    /**
     * Protected so subclasses can fix the separator through the constructor; null means the
     * analyzer's own default.
     */
    protected Character separator;

    public SeparatorAnalyzerMetadata() {

    }

    public SeparatorAnalyzerMetadata(Character separator) {
      this.separator = separator;
    }

    public Character getSeparator() {
      return this.separator;
    }

    @Override
    public Analyzer createAnalyzer() {
      SeparatorAnalyzer analyzer = null;
      // With no separator set, the analyzer's no-argument constructor supplies its default.
      if (this.separator == null) {
        analyzer = new SeparatorAnalyzer();
      } else {
        analyzer = new SeparatorAnalyzer(this.separator);
      }
      return analyzer;
    }

    @Override
    public QueryParser createMatchQueryParser() {
      return new TermQueryParser();
    }

    @Override
    public QueryParser createContainQueryParser() {
      return new WildcardQueryParser();
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      return new WildcardQueryParser();
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      return new WildcardQueryParser();
    }

    @Override
    public QueryParser createRangeQueryParser() {
      return new RangeQueryParserFactory().createQueryParser();
    }

  }

  /**
   * Fixes the separator to a comma; all parsers are inherited.
   */
  public static class CommaSeparatorAnalyzerMetadata extends
      SeparatorAnalyzerMetadata {

    public CommaSeparatorAnalyzerMetadata() {
      super(',');
    }

  }

  /**
   * Without a dictionary path the no-argument ComplexAnalyzer is used; text queries use the simple
   * classic parser.
   */
  public static class MMSegComplexAnalyzerMetadata implements AnalyzerMetadata {
    private String dicPath;

    public MMSegComplexAnalyzerMetadata() {
    }

    public MMSegComplexAnalyzerMetadata(String dicPath) {
      this.dicPath = dicPath;
    }

    @Override
    public Analyzer createAnalyzer() {
      if (this.dicPath == null) {
        return new ComplexAnalyzer();
      } else {
        return new ComplexAnalyzer(this.dicPath);
      }
    }

    @Override
    public QueryParser createMatchQueryParser() {
      return new SimpleClassicQueryParser();
    }

    @Override
    public QueryParser createContainQueryParser() {
      return new SimpleClassicQueryParser();
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      return new SimpleClassicQueryParser();
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      return new SimpleClassicQueryParser();
    }

    @Override
    public QueryParser createRangeQueryParser() {
      return new RangeQueryParserFactory().createQueryParser();
    }
  }

  /**
   * Separator and token lengths are both optional; when null, the analyzer's and parsers' own
   * defaults apply.
   */
  public static class SizableNGramAnalyzerMetadata implements AnalyzerMetadata {
    private Character separator;
    /**
     * Stored as given and returned by the getter as the same array, so changes by the caller show
     * up in later analyzers and parsers.
     */
    private int[] tokenLengths;

    public SizableNGramAnalyzerMetadata() {

    }

    public Character getSeparator() {
      return separator;
    }

    public int[] getTokenLengths() {
      return tokenLengths;
    }

    public SizableNGramAnalyzerMetadata(Character separator,
        int[] tokenLengths) {
      this.separator = separator;
      this.tokenLengths = tokenLengths;
    }

    @Override
    public Analyzer createAnalyzer() {
      SizableNGramAnalyzer analyzer;
      if (this.tokenLengths != null) {
        // The parser methods below receive the same lengths, so queries are built with the token
        // lengths the analyzer uses.
        analyzer = new SizableNGramAnalyzer(this.tokenLengths);
      } else {
        analyzer = new SizableNGramAnalyzer();
      }
      // The separator is applied only when set; otherwise the analyzer keeps its own.
      if (this.separator != null) {
        analyzer.setSeparator(this.separator);
      }
      return analyzer;
    }

    @Override
    public QueryParser createMatchQueryParser() {
      // A span parser is used for all four text query kinds, with the lengths passed when present.
      if (this.tokenLengths != null) {
        return new SpanQueryParser(this.tokenLengths);
      } else {
        return new SpanQueryParser();
      }
    }

    @Override
    public QueryParser createContainQueryParser() {
      if (this.tokenLengths != null) {
        return new SpanQueryParser(this.tokenLengths);
      } else {
        return new SpanQueryParser();
      }
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      if (this.tokenLengths != null) {
        return new SpanQueryParser(this.tokenLengths);
      } else {
        return new SpanQueryParser();
      }
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      if (this.tokenLengths != null) {
        return new SpanQueryParser(this.tokenLengths);
      } else {
        return new SpanQueryParser();
      }
    }

    @Override
    public QueryParser createRangeQueryParser() {
      return new RangeQueryParserFactory().createQueryParser();
    }
  }

  /**
   * Same as the complex variant but with MaxWordAnalyzer; a null dictionary path uses its
   * no-argument constructor.
   */
  public static class MMSegMaxWordAnalyzerMetadata implements AnalyzerMetadata {
    private String dicPath;

    public MMSegMaxWordAnalyzerMetadata() {
    }

    public MMSegMaxWordAnalyzerMetadata(String dicPath) {
      this.dicPath = dicPath;
    }

    @Override
    public Analyzer createAnalyzer() {
      if (this.dicPath == null) {
        return new MaxWordAnalyzer();
      } else {
        return new MaxWordAnalyzer(this.dicPath);
      }
    }

    @Override
    public QueryParser createMatchQueryParser() {
      return new SimpleClassicQueryParser();
    }

    @Override
    public QueryParser createContainQueryParser() {
      return new SimpleClassicQueryParser();
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      return new SimpleClassicQueryParser();
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      return new SimpleClassicQueryParser();
    }

    @Override
    public QueryParser createRangeQueryParser() {
      return new RangeQueryParserFactory().createQueryParser();
    }
  }

  /**
   * Lucene's Spanish analyzer at the 4.0 compatibility level with the classic parser for text
   * queries.
   */
  public static class SpanishAnalyzerMetadata implements AnalyzerMetadata {
    @Override
    public Analyzer createAnalyzer() {
      return new SpanishAnalyzer(Version.LUCENE_40);
    }

    @Override
    public QueryParser createMatchQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createContainQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createRangeQueryParser() {
      return new RangeQueryParserFactory().createQueryParser();
    }
  }

  /**
   * Lucene's SimpleAnalyzer, which splits at non-letters and lowercases, with the classic parser
   * for text queries.
   */
  public static class SimpleAnalyzerMetadata implements AnalyzerMetadata {
    @Override
    public Analyzer createAnalyzer() {
      return new SimpleAnalyzer(Version.LUCENE_40);
    }

    @Override
    public QueryParser createMatchQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createContainQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createRangeQueryParser() {
      return new RangeQueryParserFactory().createQueryParser();
    }
  }

  public static class StandardAnalyzerMetadata implements AnalyzerMetadata {
    /**
     * Zero, like null or any non-positive value, keeps StandardAnalyzer's default maximum token
     * length.
     */
    private Integer maxTokenLength = 0;

    public StandardAnalyzerMetadata() {
    }

    public StandardAnalyzerMetadata(Integer maxTokenLength) {
      this.maxTokenLength = maxTokenLength;
    }

    @Override
    public Analyzer createAnalyzer() {
      // For example, 0 gives a plain StandardAnalyzer, while 50 calls setMaxTokenLength(50) on it.
      if (this.maxTokenLength != null && this.maxTokenLength > 0) {
        StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_40);
        analyzer.setMaxTokenLength(this.maxTokenLength);
        return analyzer;
      }
      return new StandardAnalyzer(Version.LUCENE_40);
    }

    @Override
    public QueryParser createMatchQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createContainQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createStartWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createEndWithQueryParser() {
      return new ClassicQueryParser();
    }

    @Override
    public QueryParser createRangeQueryParser() {
      return new RangeQueryParserFactory().createQueryParser();
    }
  }
}
