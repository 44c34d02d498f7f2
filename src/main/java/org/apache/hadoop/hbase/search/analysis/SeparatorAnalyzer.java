package org.apache.hadoop.hbase.search.analysis;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.pattern.PatternTokenizer;

/**
 * Makes one term of each value between separators, as it is (',' by default), whatever its length.
 */
public class SeparatorAnalyzer extends Analyzer {
  private final Pattern separator;

  public SeparatorAnalyzer() {
    this(',');
  }

  public SeparatorAnalyzer(char separator) {
    this.separator = Pattern.compile(Pattern.quote(String.valueOf(separator)));
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
    try {
      return new TokenStreamComponents(new PatternTokenizer(reader, separator, -1));
    } catch (IOException e) {
      // the tokenizer reads nothing when it is made
      throw new IllegalStateException(e);
    }
  }
}
