package org.apache.hadoop.hbase.search.analysis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.AnalyzerMetadataArg;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.query.expression.ContainQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.EndWithQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.hadoop.hbase.search.query.expression.StartWithQueryExpression;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searches SizableNGram fields through the query expressions: "d" has the default lengths {1, 3,
 * 7} and no separator, "c" has lengths {1, 4} and the separator '|'.
 */
public class TestSizableNGramSearch {
  private static final String[][] DOCS = { { "abcdefghij", "redapple|green" },
      { "abcdefg", "apple" }, { "abc", "pineapple|red" }, { "zabcdefgz", "appl|pple" },
      { "abcxdef", "le|ap" } };
  private static IndexMetadata metadata = new IndexMetadata();
  private static IndexSearcher searcher;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Map<String, Analyzer> analyzers = new HashMap<String, Analyzer>();
    for (String name : new String[] { "d", "c" }) {
      IndexFieldMetadata field = new IndexFieldMetadata();
      field.setName(Bytes.toBytes(name));
      field.setAnalyzerMetadataName(IndexContext.SizableNGramAnalyzerMetadata.class.getName());
      if (name.equals("c")) {
        field.setAnalyzerMetadataArgs(new AnalyzerMetadataArg[] {
            new AnalyzerMetadataArg('|', Character.class),
            new AnalyzerMetadataArg(new int[] { 1, 4 }, int[].class) });
      }
      metadata.addFieldMetadata(field);
      analyzers.put(name, field.getAnalyzerMetadata().createAnalyzer());
    }
    RAMDirectory dir = new RAMDirectory();
    IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_40,
        new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzers)));
    for (int i = 0; i < DOCS.length; i++) {
      Document doc = new Document();
      doc.add(new StringField("id", String.valueOf(i), Field.Store.YES));
      doc.add(new TextField("d", DOCS[i][0], Field.Store.NO));
      doc.add(new TextField("c", DOCS[i][1], Field.Store.NO));
      writer.addDocument(doc);
    }
    writer.close();
    searcher = new IndexSearcher(DirectoryReader.open(dir));
  }

  /** Asserts that the expression finds exactly the documents with these ids. */
  private static void assertFinds(QueryExpression expression, String... ids) throws Exception {
    TreeSet<String> found = new TreeSet<String>();
    for (ScoreDoc hit : searcher.search(expression.toQuery(metadata), 10).scoreDocs) {
      found.add(searcher.doc(hit.doc).get("id"));
    }
    Assert.assertEquals(expression.toString(), new TreeSet<String>(Arrays.asList(ids)), found);
  }

  @Test
  public void testContain() throws Exception {
    assertFinds(new ContainQueryExpression("d", "g"), "0", "1", "3");
    // "abc" and "def" are in document 4 too, but not next to each other
    assertFinds(new ContainQueryExpression("d", "abcdef"), "0", "1", "3");
    assertFinds(new ContainQueryExpression("d", "abcdefg"), "0", "1", "3");
    assertFinds(new ContainQueryExpression("d", "cdefghij"), "0");
    assertFinds(new ContainQueryExpression("c", "app"), "0", "1", "2", "3");
    // "appl" and "pple" are in document 3 too, in two values
    assertFinds(new ContainQueryExpression("c", "apple"), "0", "1", "2");
    // no gram spans the separator of "le|ap"
    assertFinds(new ContainQueryExpression("c", "ea"), "2");
  }

  @Test
  public void testStartWith() throws Exception {
    assertFinds(new StartWithQueryExpression("d", "abc"), "0", "1", "2", "4");
    assertFinds(new StartWithQueryExpression("d", "abcdef"), "0", "1");
    assertFinds(new StartWithQueryExpression("d", "abcdefgh"), "0");
    assertFinds(new StartWithQueryExpression("c", "red"), "0", "2");
    assertFinds(new StartWithQueryExpression("c", "gree"), "0");
    assertFinds(new StartWithQueryExpression("c", "pineapple"), "2");
  }

  @Test
  public void testEndWith() throws Exception {
    assertFinds(new EndWithQueryExpression("d", "def"), "4");
    assertFinds(new EndWithQueryExpression("d", "bcdefg"), "1");
    assertFinds(new EndWithQueryExpression("d", "bcdefghij"), "0");
    assertFinds(new EndWithQueryExpression("c", "red"), "2");
    assertFinds(new EndWithQueryExpression("c", "ap"), "4");
    assertFinds(new EndWithQueryExpression("c", "pple"), "0", "1", "2", "3");
  }

  @Test
  public void testMatch() throws Exception {
    assertFinds(new MatchQueryExpression("d", "abc"), "2");
    // document 1 only starts with it, document 4 has its chunks apart
    assertFinds(new MatchQueryExpression("d", "abcdef"));
    assertFinds(new MatchQueryExpression("d", "abcdefg"), "1");
    assertFinds(new MatchQueryExpression("d", "abcdefghij"), "0");
    assertFinds(new MatchQueryExpression("c", "red"), "2");
    assertFinds(new MatchQueryExpression("c", "appl"), "3");
    assertFinds(new MatchQueryExpression("c", "apple"), "1");
  }
}
