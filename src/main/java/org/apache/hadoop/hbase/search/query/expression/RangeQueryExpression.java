/*
 * Holds a field name, a lower and an upper bound string and a flag for each bound saying whether
 * that bound is included; the base value is set to null because the bounds live in their own
 * fields. Parser selection follows the base class hooks: the analyzer metadata's range parser when
 * metadata is given, otherwise a plain RangeQueryParser. write puts the base fields first, then
 * lower, upper, includeLower and includeUpper, and readFields reads them back in that same order,
 * so the two must change together.
 */
package org.apache.hadoop.hbase.search.query.expression;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.search.IndexContext;
import org.apache.hadoop.hbase.search.query.parser.QueryParser;
import org.apache.hadoop.hbase.search.query.parser.RangeQueryParser;
import org.apache.hadoop.io.WritableUtils;

/**
 * The field value lies between two bounds; a null or empty bound leaves that side open. Numeric
 * fields compare as numbers, string fields as text.
 */
public class RangeQueryExpression extends QueryExpression {
  private String lowerValue;
  private String upperValue;
  private boolean includeLower;
  private boolean includeUpper;

  /**
   * Leaves every field at its default for readFields to fill.
   */
  public RangeQueryExpression() {
  }

  public RangeQueryExpression(String name, String lowerValue, String upperValue,
      boolean includeLower, boolean includeUpper) {
    super(name, null);
    this.lowerValue = lowerValue;
    this.upperValue = upperValue;
    this.includeLower = includeLower;
    this.includeUpper = includeUpper;
  }

  public String getLowerValue() {
    return lowerValue;
  }

  public String getUpperValue() {
    return upperValue;
  }

  public boolean isIncludeLower() {
    return includeLower;
  }

  public boolean isIncludeUpper() {
    return includeUpper;
  }

  @Override
  protected QueryParser createQueryParser(IndexContext.AnalyzerMetadata analyzerMetadata) {
    return analyzerMetadata.createRangeQueryParser();
  }

  @Override
  protected QueryParser createDefaultQueryParser() {
    return new RangeQueryParser();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    super.write(out);
    // WritableUtils.writeString also encodes null, and readString gives null back, so an open
    // bound survives the round trip.
    WritableUtils.writeString(out, lowerValue);
    WritableUtils.writeString(out, upperValue);
    out.writeBoolean(includeLower);
    out.writeBoolean(includeUpper);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    super.readFields(in);
    lowerValue = WritableUtils.readString(in);
    upperValue = WritableUtils.readString(in);
    includeLower = in.readBoolean();
    includeUpper = in.readBoolean();
  }

  @Override
  public String toString() {
    // For name "age", bounds "1" and "9", includeLower true and includeUpper false this gives
    // "RangeQueryExpression{name:age, [1, 9)}"; a null bound prints as "null".
    return getClass().getSimpleName() + "{name:" + getName() + ", " + (includeLower ? "[" : "(")
        + lowerValue + ", " + upperValue + (includeUpper ? "]" : ")") + "}";
  }
}
