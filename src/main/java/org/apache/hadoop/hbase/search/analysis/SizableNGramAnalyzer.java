package org.apache.hadoop.hbase.search.analysis;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * Cuts each value of a field (the text between separators, or the whole text without one) into
 * grams of the configured lengths. A gram's position is the character position where it starts in
 * the whole field text, and its one-byte payload holds {@link #BEGIN} when the gram starts its value
 * and {@link #END} when it ends it, so span queries can check distances and value boundaries.
 */
public class SizableNGramAnalyzer extends Analyzer {
  /** Payload flag: the gram starts its value. */
  public static final byte BEGIN = 1;
  /** Payload flag: the gram ends its value. */
  public static final byte END = 2;

  private final int[] tokenLengths;
  private Character separator;

  /** Grams of 1, 3 and 7 characters, as SpanQueryParser cuts them by default. */
  public SizableNGramAnalyzer() {
    this(new int[] { 1, 3, 7 });
  }

  public SizableNGramAnalyzer(int[] tokenLengths) {
    this.tokenLengths = tokenLengths.clone();
  }

  /** Splits the field text into values at this character. */
  public void setSeparator(char separator) {
    this.separator = separator;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
    return new TokenStreamComponents(new NGramTokenizer(reader));
  }

  /** Gives, at each character position, the grams of each length that fit in the value there. */
  private class NGramTokenizer extends Tokenizer {
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
    private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);

    private String text;
    // the value holding pos is [valueStart, valueEnd); lengthIdx is the next length to try at pos
    private int valueStart, valueEnd, pos, lengthIdx, lastPos = -1;

    NGramTokenizer(Reader reader) {
      super(reader);
    }

    @Override
    public boolean incrementToken() throws IOException {
      if (text == null) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        for (int n; (n = input.read(buf)) > 0;) {
          sb.append(buf, 0, n);
        }
        text = sb.toString();
        valueEnd = valueEnd(0);
      }
      clearAttributes();
      while (pos < text.length()) {
        if (pos == valueEnd) {
          // skip the separator: the next value starts after it
          valueStart = ++pos;
          valueEnd = valueEnd(pos);
          continue;
        }
        if (lengthIdx == tokenLengths.length) {
          pos++;
          lengthIdx = 0;
          continue;
        }
        int end = pos + tokenLengths[lengthIdx++];
        if (end > valueEnd) {
          continue;
        }
        termAtt.setEmpty().append(text, pos, end);
        offsetAtt.setOffset(correctOffset(pos), correctOffset(end));
        posIncAtt.setPositionIncrement(pos - lastPos);
        lastPos = pos;
        byte flags = (byte) ((pos == valueStart ? BEGIN : 0) | (end == valueEnd ? END : 0));
        payloadAtt.setPayload(new BytesRef(new byte[] { flags }));
        return true;
      }
      return false;
    }

    private int valueEnd(int from) {
      int end = separator == null ? -1 : text.indexOf(separator, from);
      return end < 0 ? text.length() : end;
    }

    @Override
    public void end() {
      int length = text == null ? 0 : text.length();
      offsetAtt.setOffset(correctOffset(length), correctOffset(length));
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      text = null;
      valueStart = pos = lengthIdx = 0;
      lastPos = -1;
    }
  }
}
