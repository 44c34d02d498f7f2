/*
 * Adapts a StoreFileScanner to the KeyValueScanner interface for blob files. It passes next, peek,
 * seek, close and the sequence id straight to the wrapped scanner. The lazy-seek methods throw,
 * and the scanner reports itself as a file scanner that every scan should use.
 */
package org.apache.hadoop.hbase.blobstore;

import java.io.IOException;
import java.util.SortedSet;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.KeyValueScanner;
import org.apache.hadoop.hbase.regionserver.StoreFileScanner;

/**
 * Scanner over a blob file, delegating to a StoreFileScanner.
 */
public class BlobFileScanner implements KeyValueScanner {

  private StoreFileScanner scanner;

  public BlobFileScanner(StoreFileScanner scanner) {
    this.scanner = scanner;
  }

  @Override
  public KeyValue next() throws IOException {
    return scanner.next();
  }

  @Override
  public void close() {
    scanner.close();
  }

  @Override
  public KeyValue peek() {
    return scanner.peek();
  }

  @Override
  public boolean seek(KeyValue key) throws IOException {
    return scanner.seek(key);
  }

  @Override
  public boolean reseek(KeyValue key) throws IOException {
    // Reseek is served by a full seek on the wrapped scanner, not by its reseek.
    return scanner.seek(key);
  }

  @Override
  public long getSequenceID() {
    return scanner.getSequenceID();
  }

  @Override
  public boolean shouldUseScanner(Scan scan, SortedSet<byte[]> columns, long oldestUnexpiredTS) {
    // Returns true for every scan, column set and timestamp, so this scanner is never left out of
    // a scan.
    return true;
  }

  @Override
  public boolean requestSeek(KeyValue kv, boolean forward, boolean useBloom) throws IOException {
    // Callers must use seek or reseek, because any lazy seek request throws here.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean realSeekDone() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void enforceSeek() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isFileScanner() {
    return true;
  }
}
