package org.apache.lucene.index;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * An IndexWriter whose near-real-time reader (DirectoryReader.open(writer, applyAllDeletes) and
 * its reopens) shows the segments flushed so far without flushing the documents still in the RAM
 * buffer: they become searchable once the buffer is flushed (when full, or by a commit). It lives
 * in Lucene's package to override the package-private getReader.
 */
public class IndexWriterWithUnflushedReader extends IndexWriter {

  /**
   * Reader pooling is switched on, as the stock getReader does on its first call.
   */
  public IndexWriterWithUnflushedReader(Directory d, IndexWriterConfig conf) throws IOException {
    super(d, conf.clone().setReaderPooling(true));
  }

  @Override
  DirectoryReader getReader(boolean applyAllDeletes) throws IOException {
    ensureOpen();
    // Flushed segments are published under this lock, so the segments cannot change meanwhile.
    synchronized (this) {
      maybeApplyDeletes(applyAllDeletes);
      return StandardDirectoryReader.open(this, segmentInfos, applyAllDeletes);
    }
  }
}
