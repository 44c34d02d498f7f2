/*
 * Names the index analyzers by the class names of nested metadata classes in IndexContext, so
 * configuration can refer to an analyzer by a plain string.
 */
package org.apache.hadoop.hbase.search;

/**
 * Index Analyzer names.
 */
public class IndexAnalyzerNames {
  
  private IndexAnalyzerNames() {
    // Prevent outside initialization
  }

  /**
   * Class.getName on a nested class gives the binary name with '$', so this value reads
   * "org.apache.hadoop.hbase.search.IndexContext$WhiteSpaceAnalyzerMetadata", and every constant
   * below follows the same form.
   */
  public static final String WHITE_SPACE_ANALYZER = IndexContext.WhiteSpaceAnalyzerMetadata.class
      .getName();
  public static final String SEPARATOR_ANALYZER = IndexContext.SeparatorAnalyzerMetadata.class
      .getName();
  public static final String COMMA_SEPARATOR_ANALYZER = IndexContext.CommaSeparatorAnalyzerMetadata.class
      .getName();
  public static final String MMSEG_MAX_WORD_ANALYZER = IndexContext.MMSegMaxWordAnalyzerMetadata.class
      .getName();
  public static final String MMSEG_COMPLEX_ANALYZER = IndexContext.MMSegComplexAnalyzerMetadata.class
      .getName();
  public static final String SIZABLE_NGRAM_ANLAYZER = IndexContext.SizableNGramAnalyzerMetadata.class
      .getName();
  public static final String STOP_ANALYZER = IndexContext.StopAnalyzerMetadata.class.getName();
  public static final String SIMPLE_ANALYZER = IndexContext.SimpleAnalyzerMetadata.class.getName();
  public static final String STANDARD_ANALYZER = IndexContext.StandardAnalyzerMetadata.class
      .getName();
}
