package org.apache.hadoop.hbase.search;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * Caches a Lucene searcher of a region's index and hands it out counted. The cacher holds one
 * reference on its current reader; get() reopens the reader when the index changed and takes a
 * reference for the caller, who gives it back with release(). A reader is closed when its last
 * reference is given back.
 */
public class IndexSearcherCacher {
  private volatile IndexSearcher current;

  public IndexSearcherCacher(IndexSearcher searcher) {
    this.current = searcher;
  }

  /**
   * The searcher of the newest reader, with a reference taken for the caller.
   */
  public synchronized IndexSearcher get() throws IOException {
    DirectoryReader reader = (DirectoryReader) current.getIndexReader();
    DirectoryReader newReader = DirectoryReader.openIfChanged(reader);
    if (newReader != null) {
      IndexSearcher old = current;
      current = new IndexSearcher(newReader);
      release(old);
    }
    current.getIndexReader().incRef();
    return current;
  }

  public void release(IndexSearcher searcher) throws IOException {
    searcher.getIndexReader().decRef();
  }

  public IndexSearcher getCurrentIndexSearcher() {
    return current;
  }

  /**
   * Gives back the cacher's own reference; searchers still held stay usable until released.
   */
  public synchronized void close() throws IOException {
    release(current);
  }
}
