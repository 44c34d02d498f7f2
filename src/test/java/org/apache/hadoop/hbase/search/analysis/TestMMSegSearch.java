package org.apache.hadoop.hbase.search.analysis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.hbase.search.IndexAnalyzerNames;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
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
 * Searches MMSeg fields through the query expressions: "cn" has the complex analyzer and "cnmax"
 * the max-word analyzer. One IndexWriter reuses each analyzer's tokenizer from document to
 * document, so every document must still give its own terms.
 */
public class TestMMSegSearch {
  private static final String[] DOCS = { "北京大学", "中华人民共和国", "北京大学", "中华人民共和国",
      "北京大学", "中华人民共和国" };
  private static IndexMetadata metadata = new IndexMetadata();
  private static IndexSearcher searcher;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Map<String, Analyzer> analyzers = new HashMap<String, Analyzer>();
    String[][] fields = { { "cn", IndexAnalyzerNames.MMSEG_COMPLEX_ANALYZER },
        { "cnmax", IndexAnalyzerNames.MMSEG_MAX_WORD_ANALYZER } };
    for (String[] name : fields) {
      IndexFieldMetadata field = new IndexFieldMetadata();
      field.setName(Bytes.toBytes(name[0]));
      field.setAnalyzerMetadataName(name[1]);
      metadata.addFieldMetadata(field);
      analyzers.put(name[0], field.getAnalyzerMetadata().createAnalyzer());
    }
    RAMDirectory dir = new RAMDirectory();
    IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_40,
        new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzers)));
    for (int i = 0; i < DOCS.length; i++) {
      Document doc = new Document();
      doc.add(new StringField("id", String.valueOf(i), Field.Store.YES));
      doc.add(new TextField("cn", DOCS[i], Field.Store.NO));
      doc.add(new TextField("cnmax", DOCS[i], Field.Store.NO));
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
  public void testMatchEveryDocument() throws Exception {
    assertFinds(new MatchQueryExpression("cn", "北京大学"), "0", "2", "4");
    assertFinds(new MatchQueryExpression("cnmax", "北京大学"), "0", "2", "4");
    // the complex analyzer keeps the longest word whole, the max-word analyzer splits it too
    assertFinds(new MatchQueryExpression("cn", "中华人民共和国"), "1", "3", "5");
    assertFinds(new MatchQueryExpression("cnmax", "人民"), "1", "3", "5");
  }
}
