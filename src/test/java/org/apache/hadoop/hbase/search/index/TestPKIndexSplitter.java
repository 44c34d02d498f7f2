/*
 * Writes seven ids into an append-only index on the local FileSystem, with a commit after "c", so
 * the input holds two segments. It deletes "e" and splits the index twice at Term("id", "c"). Each
 * output is read back as the sorted set of its live ids. With fromMidTerm false the output keeps
 * the ids below "c"; with true it keeps the ids from "c" on. The deleted "e" appears in neither
 * half.
 */
package org.apache.hadoop.hbase.search.index;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.search.FileSystemDirectory;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.codecs.appending.AppendingCodec;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;
import org.junit.Test;

/**
 * Each half of a split index keeps exactly the live documents below, or from, the split id; the
 * indexes lie on the local Hadoop FileSystem and are written append-only.
 */
public class TestPKIndexSplitter {
  private final FileSystem fs;
  /**
   * JUnit builds a new instance for each test, so the constructor clears this root before every
   * test and no earlier run's indexes remain.
   */
  private final Path root = new Path(new File("target/test-data/pk-split").getAbsolutePath());

  public TestPKIndexSplitter() throws Exception {
    fs = FileSystem.getLocal(new Configuration());
    fs.delete(root, true);
  }

  private static IndexWriterConfig config() {
    IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_40, new KeywordAnalyzer());
    // CREATE makes each writer start a new index even if its directory exists. The input writer
    // and both splits use this same config, so every index uses the appending codec.
    return config.setCodec(new AppendingCodec()).setOpenMode(IndexWriterConfig.OpenMode.CREATE);
  }

  private Set<String> split(Directory input, boolean fromMidTerm, String name) throws Exception {
    Directory output = new FileSystemDirectory(fs, new Path(root, name));
    // Both calls split at id "c"; only fromMidTerm decides which side this output keeps.
    new PKIndexSplitter(input, output, new Term("id", "c"), fromMidTerm, config()).split();
    DirectoryReader reader = DirectoryReader.open(output);
    Set<String> ids = new TreeSet<String>();
    // getLiveDocs is null when a reader has no deletions, so every document then counts as live.
    Bits live = MultiFields.getLiveDocs(reader);
    for (int i = 0; i < reader.maxDoc(); i++) {
      if (live == null || live.get(i)) {
        ids.add(reader.document(i).get("id"));
      }
    }
    reader.close();
    return ids;
  }

  @Test
  public void testHalvesBelowAndFromSplitId() throws Exception {
    Directory input = new FileSystemDirectory(fs, new Path(root, "input"));
    IndexWriter writer = new IndexWriter(input, config());
    // The ids are out of order, so each half depends on term order, not insertion order. The
    // commit after "c" ends the first segment at d, a, c.
    for (String id : new String[] { "d", "a", "c", "e", "b", "bz", "f" }) {
      Document doc = new Document();
      doc.add(new StringField("id", id, Field.Store.YES));
      writer.addDocument(doc);
      if (id.equals("c")) {
        writer.commit();
      }
    }
    writer.deleteDocuments(new Term("id", "e"));
    writer.close();

    // "bz" sorts before "c", so it lands in the first half with a and b.
    assertEquals("[a, b, bz]", split(input, false, "first").toString());
    assertEquals("[c, d, f]", split(input, true, "second").toString());
  }
}
