/*
 * Writes a four-row store file into a temporary folder, opens a StoreFile.Reader on it and wraps
 * the reader's StoreFileScanner in a BlobFileScanner. It checks positioning by seek and reseek,
 * reading by peek and next, and that the three lazy-seek calls throw
 * UnsupportedOperationException.
 */
package org.apache.hadoop.hbase.blobstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.NoOpDataBlockEncoder;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BlobFileScanner reads a store file of rows r1, r3, r5 and r7 through its StoreFileScanner.
 */
public class TestBlobFileScanner {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each row gets one cell f:q whose value is "v" plus the row, so row r7 holds "vr7", as checked
   * after the reseek.
   */
  private static KeyValue kv(String row) {
    return new KeyValue(Bytes.toBytes(row), Bytes.toBytes("f"), Bytes.toBytes("q"),
      Bytes.toBytes("v" + row));
  }

  private static String row(KeyValue kv) {
    return Bytes.toString(kv.getRow());
  }

  @Test
  public void testSeeksAndReadsThroughStoreFileScanner() throws Exception {
    Configuration conf = HBaseConfiguration.create();
    FileSystem fs = FileSystem.getLocal(conf);
    CacheConfig cacheConf = new CacheConfig(conf);
    StoreFile.Writer writer = new StoreFile.WriterBuilder(conf, cacheConf, fs, 1024)
        .withOutputDir(new Path(folder.getRoot().getPath())).build();
    // Rows go in key order, as the writer expects; the gaps at r2, r4 and r6 let the seeks below
    // aim at absent keys.
    for (String row : new String[] { "r1", "r3", "r5", "r7" }) {
      writer.append(kv(row));
    }
    writer.close();
    StoreFile.Reader reader = new StoreFile(fs, writer.getPath(), conf, cacheConf,
        StoreFile.BloomType.NONE, NoOpDataBlockEncoder.INSTANCE).createReader();

    BlobFileScanner scanner = new BlobFileScanner(reader.getStoreFileScanner(false, false));
    try {
      // The first key of absent row r2 sorts before r3, so the seek lands on r3 and returns true;
      // peek then returns r3 without advancing, and next returns it again.
      assertTrue(scanner.seek(KeyValue.createFirstOnRow(Bytes.toBytes("r2"))));
      assertEquals("r3", row(scanner.peek()));
      assertEquals("r3", row(scanner.next()));
      assertEquals("r5", row(scanner.next()));
      assertEquals("r7", row(scanner.next()));
      // After r7 the scanner is exhausted and next gives null.
      assertNull(scanner.next());

      // Reseeking forward to r6 lands on the next present row, r7.
      assertTrue(scanner.reseek(KeyValue.createFirstOnRow(Bytes.toBytes("r6"))));
      assertEquals("vr7", Bytes.toString(scanner.next().getValue()));
      // No key sorts at or after r9's first key, so seek reports false.
      assertFalse(scanner.seek(KeyValue.createFirstOnRow(Bytes.toBytes("r9"))));

      // Lazy seeking is not supported: each of its calls throws.
      for (int call = 0; call < 3; call++) {
        try {
          if (call == 0) {
            scanner.requestSeek(kv("r1"), true, false);
          } else if (call == 1) {
            scanner.realSeekDone();
          } else {
            scanner.enforceSeek();
          }
          // Reached only when the lazy-seek call returned normally.
          fail("lazy-seek call " + call + " was accepted");
        } catch (UnsupportedOperationException e) {
          // expected
        }
      }
    } finally {
      // Closes the scanner also when an assertion fails.
      scanner.close();
    }
  }
}
