/*
 * Declares four fields: whitespace-analyzed "text", separator-analyzed "tags", untokenized "code"
 * and the long "num". It stores them in a table descriptor and reads them back, so every test
 * queries the deserialized metadata. Each test checks the exact Lucene query that an expression
 * kind produces for one way of analyzing a field. It also covers the Writable copy of expressions
 * and analyzer arguments, and the error raised for a field the metadata lacks.
 */
package org.apache.hadoop.hbase.search.query.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.search.IndexAnalyzerNames;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.AnalyzerMetadataArg;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldType;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexedHBaseColumn;
import org.apache.hadoop.hbase.search.IndexUtils;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.parser.WildcardQueryParser;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each kind of expression becomes the Lucene query that fits how its field is analyzed, with the
 * index metadata read back from a table descriptor.
 */
public class TestQueryExpression {
  /**
   * This is the copy read back from the descriptor, not the metadata written, so each test also
   * covers its serialization.
   */
  private static IndexMetadata metadata;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    IndexMetadata written = new IndexMetadata();
    written.addFieldMetadata(field("text", IndexFieldType.STRING, IndexAnalyzerNames.WHITE_SPACE_ANALYZER));
    IndexFieldMetadata tags = field("tags", IndexFieldType.STRING, IndexAnalyzerNames.SEPARATOR_ANALYZER);
    // ';' is the separator, so a value like "dark blue" stays one term.
    tags.setAnalyzerMetadataArgs(new AnalyzerMetadataArg[] {
        new AnalyzerMetadataArg(';', Character.class) });
    written.addFieldMetadata(tags);
    written.addFieldMetadata(field("code", IndexFieldType.STRING, null));
    written.addFieldMetadata(field("num", IndexFieldType.LONG, null));

    HTableDescriptor desc = new HTableDescriptor("t");
    // A descriptor with no index metadata yields null.
    assertNull(IndexUtils.getIndexMetadata(desc));
    IndexUtils.setIndexMetadata(desc, written);
    metadata = IndexUtils.getIndexMetadata(desc);
    // The round trip is checked by comparing the toString of the written and read metadata.
    assertEquals(written.toString(), metadata.toString());
  }

  private static IndexFieldMetadata field(String name, IndexFieldType type, String analyzer) {
    IndexFieldMetadata field = new IndexFieldMetadata();
    field.setName(Bytes.toBytes(name));
    field.setType(type);
    field.setIndexed(true);
    // Only fields that name an analyzer are tokenized, so "code" and "num" are not.
    field.setTokenized(analyzer != null);
    field.setAnalyzerMetadataName(analyzer);
    // Each field indexes the HBase column in family "f" whose qualifier is the field name.
    IndexedHBaseColumn column = new IndexedHBaseColumn(Bytes.toBytes("f"));
    column.addQualifierName(Bytes.toBytes(name));
    field.addIndexedHBaseColumn(column);
    return field;
  }

  @Test
  public void testClassicField() throws Exception {
    // On the whitespace field, match gives a TermQuery and start-with a PrefixQuery. Contain and
    // end-with become wildcard patterns, "lu" giving "*lu*" and "ue" giving "*ue".
    assertEquals(new TermQuery(new Term("text", "blue")),
        new MatchQueryExpression("text", "blue").toQuery(metadata));
    assertEquals(new WildcardQuery(new Term("text", "*lu*")),
        new ContainQueryExpression("text", "lu").toQuery(metadata));
    assertEquals(new PrefixQuery(new Term("text", "bl")),
        new StartWithQueryExpression("text", "bl").toQuery(metadata));
    assertEquals(new WildcardQuery(new Term("text", "*ue")),
        new EndWithQueryExpression("text", "ue").toQuery(metadata));
    assertEquals(TermRangeQuery.newStringRange("text", "a", "c", true, false),
        new RangeQueryExpression("text", "a", "c", true, false).toQuery(metadata));
  }

  @Test
  public void testSeparatorField() throws Exception {
    // The space is not the separator, so "dark blue" stays a single term.
    assertEquals(new TermQuery(new Term("tags", "dark blue")),
        new MatchQueryExpression("tags", "dark blue").toQuery(metadata));
    assertEquals(new WildcardQuery(new Term("tags", "*k b*")),
        new ContainQueryExpression("tags", "k b").toQuery(metadata));
    // Unlike "text", start-with on the separator field gives a wildcard "dark*" rather than a
    // PrefixQuery.
    assertEquals(new WildcardQuery(new Term("tags", "dark*")),
        new StartWithQueryExpression("tags", "dark").toQuery(metadata));
    assertEquals(new WildcardQuery(new Term("tags", "*blue")),
        new EndWithQueryExpression("tags", "blue").toQuery(metadata));
    // With null metadata, WildcardQueryParser uses the match value as the pattern unchanged.
    assertEquals(new WildcardQuery(new Term("tags", "dark blue")),
        new WildcardQueryParser().parse(null, new MatchQueryExpression("tags", "dark blue")));
  }

  @Test
  public void testUntokenizedField() throws Exception {
    // An untokenized field keeps the whole value, hyphen and space included, as one term.
    assertEquals(new TermQuery(new Term("code", "A-1 B")),
        new MatchQueryExpression("code", "A-1 B").toQuery(metadata));
    assertEquals(new WildcardQuery(new Term("code", "*1 B*")),
        new ContainQueryExpression("code", "1 B").toQuery(metadata));
    assertEquals(new WildcardQuery(new Term("code", "A-*")),
        new StartWithQueryExpression("code", "A-").toQuery(metadata));
    // On the LONG field the range becomes a NumericRangeQuery. "5" parses to 5L and the empty
    // upper bound becomes null, an open end.
    assertEquals(NumericRangeQuery.newLongRange("num", 5L, null, false, true),
        new RangeQueryExpression("num", "5", "", false, true).toQuery(metadata));
    // On a string field an empty upper bound also becomes null, giving an open-ended
    // TermRangeQuery.
    assertEquals(TermRangeQuery.newStringRange("code", "A", null, true, true),
        new RangeQueryExpression("code", "A", "", true, true).toQuery(metadata));
  }

  @Test
  public void testRoundTripAndUnknownField() throws Exception {
    // A null lower bound must survive the Writable copy and still give an open lower end.
    RangeQueryExpression range = new RangeQueryExpression("num", null, "9", true, true);
    QueryExpression copy = WritableUtils.clone(range, new Configuration());
    assertEquals(NumericRangeQuery.newLongRange("num", null, 9L, true, true), copy.toQuery(metadata));
    // An analyzer argument of a primitive class, as an int constructor parameter needs.
    AnalyzerMetadataArg arg = new AnalyzerMetadataArg(3, int.class);
    // An int.class argument must survive the Writable copy, checked through its toString.
    assertEquals(arg.toString(), WritableUtils.clone(arg, new Configuration()).toString());
    try {
      // "none" is not in the metadata, so toQuery must throw IndexQueryException.
      new MatchQueryExpression("none", "x").toQuery(metadata);
      fail("an unknown field must be refused");
    } catch (IndexQueryException e) {
      // expected
    }
  }
}
