package org.apache.hadoop.hbase.search.analysis;

import org.apache.hadoop.hbase.search.IndexAnalyzerNames;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.util.Bytes;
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
  private static AnalyzedFieldIndex index = new AnalyzedFieldIndex();

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    String[][] fields = { { "cn", IndexAnalyzerNames.MMSEG_COMPLEX_ANALYZER },
        { "cnmax", IndexAnalyzerNames.MMSEG_MAX_WORD_ANALYZER } };
    for (String[] name : fields) {
      IndexFieldMetadata field = new IndexFieldMetadata();
      field.setName(Bytes.toBytes(name[0]));
      field.setAnalyzerMetadataName(name[1]);
      index.addField(field);
    }
    String[][] rows = new String[DOCS.length][];
    for (int i = 0; i < DOCS.length; i++) {
      rows[i] = new String[] { DOCS[i], DOCS[i] };
    }
    index.index(rows);
  }

  @Test
  public void testMatchEveryDocument() throws Exception {
    index.assertFinds(new MatchQueryExpression("cn", "北京大学"), "0", "2", "4");
    index.assertFinds(new MatchQueryExpression("cnmax", "北京大学"), "0", "2", "4");
    // the complex analyzer keeps the longest word whole, the max-word analyzer splits it too
    index.assertFinds(new MatchQueryExpression("cn", "中华人民共和国"), "1", "3", "5");
    index.assertFinds(new MatchQueryExpression("cnmax", "人民"), "1", "3", "5");
  }
}
