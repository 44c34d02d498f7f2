package org.apache.hadoop.hbase.search.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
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

/**
 * A RAM index of text fields, each analyzed by the analyzer its field metadata names, searched
 * through query expressions built against the same metadata.
 */
class AnalyzedFieldIndex {
  private final IndexMetadata metadata = new IndexMetadata();
  private final List<String> fieldNames = new ArrayList<String>();
  private final Map<String, Analyzer> analyzers = new HashMap<String, Analyzer>();
  private IndexSearcher searcher;

  void addField(IndexFieldMetadata field) throws Exception {
    metadata.addFieldMetadata(field);
    fieldNames.add(Bytes.toString(field.getName()));
    analyzers.put(Bytes.toString(field.getName()), field.getAnalyzerMetadata().createAnalyzer());
  }

  /**
   * One IndexWriter writes a document per row, its "id" the row's position and its i-th value in
   * the i-th field added.
   */
  void index(String[][] rows) throws Exception {
    RAMDirectory dir = new RAMDirectory();
    IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_40,
        new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzers)));
    for (int i = 0; i < rows.length; i++) {
      Document doc = new Document();
      doc.add(new StringField("id", String.valueOf(i), Field.Store.YES));
      for (int f = 0; f < fieldNames.size(); f++) {
        doc.add(new TextField(fieldNames.get(f), rows[i][f], Field.Store.NO));
      }
      writer.addDocument(doc);
    }
    writer.close();
    searcher = new IndexSearcher(DirectoryReader.open(dir));
  }

  /** Asserts that the expression finds exactly the documents with these ids. */
  void assertFinds(QueryExpression expression, String... ids) throws Exception {
    TreeSet<String> found = new TreeSet<String>();
    for (ScoreDoc hit : searcher.search(expression.toQuery(metadata), 10).scoreDocs) {
      found.add(searcher.doc(hit.doc).get("id"));
    }
    Assert.assertEquals(expression.toString(), new TreeSet<String>(Arrays.asList(ids)), found);
  }
}
