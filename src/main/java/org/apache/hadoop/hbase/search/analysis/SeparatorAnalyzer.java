package org.apache.hadoop.hbase.search.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

/**
 * Makes one term of each value between separators, as it is (',' by default).
 */
public class SeparatorAnalyzer extends Analyzer {
  private final char separator;

  public SeparatorAnalyzer() {
    this(',');
  }

  public SeparatorAnalyzer(char separator) {
    this.separator = separator;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
    return new TokenStreamComponents(new CharTokenizer(Version.LUCENE_40, reader) {
      @Override
      protected boolean isTokenChar(int c) {
        return c != separator;
      }
    });
  }
}
