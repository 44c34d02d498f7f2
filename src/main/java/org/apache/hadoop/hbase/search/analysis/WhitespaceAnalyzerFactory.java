package org.apache.hadoop.hbase.search.analysis;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.util.Version;

/**
 * Creates the analyzer that splits a value at white space.
 */
public class WhitespaceAnalyzerFactory {

  public Analyzer createAnalyzer() {
    return new WhitespaceAnalyzer(Version.LUCENE_40);
  }
}
