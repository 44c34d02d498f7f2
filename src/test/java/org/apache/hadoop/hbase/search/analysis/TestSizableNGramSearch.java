/*
 * Indexes five documents in RAM with two SizableNGram fields and checks the exact set of document
 * ids that each contain, start-with, end-with and match expression finds. Each id is the
 * document's position in DOCS. The expected sets show how the analyzer's gram lengths, and the
 * separator in "c", decide which substrings are found.
 */
package org.apache.hadoop.hbase.search.analysis;

import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.IndexMetadata.AnalyzerMetadataArg;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.query.expression.ContainQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.EndWithQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.search.query.expression.StartWithQueryExpression;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searches SizableNGram fields through the query expressions: "d" has the default lengths {1, 3,
 * 7} and no separator, "c" has lengths {1, 4} and the separator '|'.
 */
public class TestSizableNGramSearch {
  /**
   * Each row gives the value of "d" first and of "c" second, the order in which setUpBeforeClass
   * adds the fields.
   */
  private static final String[][] DOCS = { { "abcdefghij", "redapple|green" },
      { "abcdefg", "apple" }, { "abc", "pineapple|red" }, { "zabcdefgz", "appl|pple" },
      { "abcxdef", "le|ap" } };
  private static AnalyzedFieldIndex index = new AnalyzedFieldIndex();

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    for (String name : new String[] { "d", "c" }) {
      IndexFieldMetadata field = new IndexFieldMetadata();
      field.setName(Bytes.toBytes(name));
      field.setAnalyzerMetadataName(IndexContext.SizableNGramAnalyzerMetadata.class.getName());
      // Only "c" gets analyzer arguments, the separator and then the gram lengths; "d" keeps the
      // analyzer's defaults.
      if (name.equals("c")) {
        field.setAnalyzerMetadataArgs(new AnalyzerMetadataArg[] {
            new AnalyzerMetadataArg('|', Character.class),
            new AnalyzerMetadataArg(new int[] { 1, 4 }, int[].class) });
      }
      index.addField(field);
    }
    index.index(DOCS);
  }

  @Test
  public void testContain() throws Exception {
    index.assertFinds(new ContainQueryExpression("d", "g"), "0", "1", "3");
    // "abc" and "def" are in document 4 too, but not next to each other
    index.assertFinds(new ContainQueryExpression("d", "abcdef"), "0", "1", "3");
    // "abcdefg" has seven characters, the longest default length. Document 4, "abcxdef", lacks it,
    // so it is not found.
    index.assertFinds(new ContainQueryExpression("d", "abcdefg"), "0", "1", "3");
    // At eight characters the query is longer than any gram, yet only document 0 has all of it in
    // sequence.
    index.assertFinds(new ContainQueryExpression("d", "cdefghij"), "0");
    // Three characters is not one of "c"'s lengths {1, 4}, yet every document holding "app" in one
    // value is found. "le|ap" has no "app".
    index.assertFinds(new ContainQueryExpression("c", "app"), "0", "1", "2", "3");
    // "appl" and "pple" are in document 3 too, in two values
    index.assertFinds(new ContainQueryExpression("c", "apple"), "0", "1", "2");
    // no gram spans the separator of "le|ap"
    index.assertFinds(new ContainQueryExpression("c", "ea"), "2");
  }

  @Test
  public void testStartWith() throws Exception {
    index.assertFinds(new StartWithQueryExpression("d", "abc"), "0", "1", "2", "4");
    // Document 4 starts with "abc" but continues with "x"; document 3 starts with "z".
    index.assertFinds(new StartWithQueryExpression("d", "abcdef"), "0", "1");
    index.assertFinds(new StartWithQueryExpression("d", "abcdefgh"), "0");
    // "pineapple|red" is found because its second value starts with "red", so a start is checked
    // per separated value.
    index.assertFinds(new StartWithQueryExpression("c", "red"), "0", "2");
    index.assertFinds(new StartWithQueryExpression("c", "gree"), "0");
    index.assertFinds(new StartWithQueryExpression("c", "pineapple"), "2");
  }

  @Test
  public void testEndWith() throws Exception {
    // Only "abcxdef" ends in "def"; "abcdefg" and "abcdefghij" carry on past it.
    index.assertFinds(new EndWithQueryExpression("d", "def"), "4");
    index.assertFinds(new EndWithQueryExpression("d", "bcdefg"), "1");
    index.assertFinds(new EndWithQueryExpression("d", "bcdefghij"), "0");
    index.assertFinds(new EndWithQueryExpression("c", "red"), "2");
    // "le|ap" ends with "ap" after the separator.
    index.assertFinds(new EndWithQueryExpression("c", "ap"), "4");
    // Document 0 is found through its first value "redapple", so an end is also checked per value.
    index.assertFinds(new EndWithQueryExpression("c", "pple"), "0", "1", "2", "3");
  }

  @Test
  public void testMatch() throws Exception {
    index.assertFinds(new MatchQueryExpression("d", "abc"), "2");
    // document 1 only starts with it, document 4 has its chunks apart
    index.assertFinds(new MatchQueryExpression("d", "abcdef"));
    index.assertFinds(new MatchQueryExpression("d", "abcdefg"), "1");
    index.assertFinds(new MatchQueryExpression("d", "abcdefghij"), "0");
    index.assertFinds(new MatchQueryExpression("c", "red"), "2");
    index.assertFinds(new MatchQueryExpression("c", "appl"), "3");
    // "redapple" and "pineapple" contain "apple" but are not equal to it.
    index.assertFinds(new MatchQueryExpression("c", "apple"), "1");
  }
}
