/*
 * Wraps another expression and converts its result to a DOUBLE EvaluationResult. evaluate runs the
 * sub-expression, then decodes the value by result type. Numbers go through EvaluationResult, byte
 * arrays and byte references are read as the bit pattern of a double, and strings go through
 * Double.valueOf. In HIVE compatibility mode, empty bytes or an empty string give null instead of
 * an error. Serialization, equality and hashing use only the wrapped expression.
 */
package org.apache.hadoop.hbase.expression;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.expression.evaluation.BytesReference;
import org.apache.hadoop.hbase.expression.evaluation.EvaluationContext;
import org.apache.hadoop.hbase.expression.evaluation.EvaluationException;
import org.apache.hadoop.hbase.expression.evaluation.EvaluationResult;
import org.apache.hadoop.hbase.expression.evaluation.EvaluationResult.ResultType;
import org.apache.hadoop.hbase.expression.evaluation.TypeConversionException;
import org.apache.hadoop.hbase.io.HbaseObjectWritable;
import org.apache.hadoop.hbase.util.Bytes;

public class ToDoubleExpression implements Expression {
  private Expression subExpression;

  public ToDoubleExpression() {
  }

  public ToDoubleExpression(Expression subExpression) {
    this.subExpression = subExpression;
  }

  public Expression getSubExpression() { return subExpression; }

  @Override
  public EvaluationResult evaluate(EvaluationContext context) throws EvaluationException {
    if (subExpression == null) {
      throw new EvaluationException("Missing required arguments");
    }
    EvaluationResult eval = subExpression.evaluate(context);
    Double res;
    try {
      if (eval.isNullResult()) {
        res = null;
      } else if (eval.isNumber()) {
        res = eval.asDouble();
      } else if (eval.getResultType() == ResultType.BYTEARRAY) {
        byte [] b = eval.asBytes();

        if (b.length == 0 && context.getCompatibilityMode() == EvaluationContext.CompatibilityMode.HIVE) {
          res = null;
        } else {
          res = Bytes.toDouble(b);
        }
      } else if (eval.getResultType() == ResultType.BYTESREFERENCE) {
        // A reference is decoded from its backing array, offset and length, with the same
        // bit-pattern conversion as the array case.
        BytesReference ref = eval.asBytesReference();

        if (ref.getLength() == 0 && context.getCompatibilityMode() == EvaluationContext.CompatibilityMode.HIVE) {
          res = null;
        } else {
          // The referenced bytes are read as a big-endian long whose bits become the double, so
          // the eight bytes of 0x3FF0000000000000 give 1.0. A length other than eight makes Bytes
          // throw, and that is wrapped below.
          res = Double.longBitsToDouble(Bytes.toLong(ref.getReference(), ref.getOffset(), ref.getLength()));
        }
      } else if (eval.getResultType() == ResultType.STRING) {
        String str = eval.asString();

        if (str.isEmpty() && context.getCompatibilityMode() == EvaluationContext.CompatibilityMode.HIVE) {
          res = null;
        } else {
          // Double.valueOf uses Java floating-point syntax, so "1.5" gives 1.5 and "NaN" gives
          // NaN. Unparseable text, including "" outside HIVE mode, throws NumberFormatException.
          res = Double.valueOf(str);
        }
      } else {
        throw new TypeConversionException(eval.getResultType(), Double.class);
      }
    } catch (Throwable t) {
      // The try covers asBytes, asString and the Bytes helpers too. Any non-EvaluationException
      // from them becomes a TypeConversionException to Double that carries the cause.
      if (t instanceof EvaluationException) {
        throw (EvaluationException)t;
      } else {
        throw (EvaluationException)new TypeConversionException(eval.getResultType(), Double.class).initCause(t);
      }
    }
    return new EvaluationResult(res, ResultType.DOUBLE);
  }


  @Override
  public boolean equals(Object expr) {
    if (this == expr) {
      return true;
    }
    if (expr == null || !(expr instanceof ToDoubleExpression)) {
      return false;
    }
    ToDoubleExpression other = (ToDoubleExpression)expr;
    return (subExpression == null && other.subExpression == null) ||
        (subExpression != null && subExpression.equals(other.subExpression));
  }

  @Override
  public int hashCode() {
    return subExpression == null ? 1 : subExpression.hashCode();
  }

  @Override
  public String toString() {
    return "toDouble(" + subExpression.toString() + ")";
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    subExpression = (Expression)HbaseObjectWritable.readObject(in, null);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    HbaseObjectWritable.writeObject(out, subExpression, subExpression.getClass(), null);
  }

  @Override
  public ResultType getReturnType() {
    return ResultType.DOUBLE;
  }
}
