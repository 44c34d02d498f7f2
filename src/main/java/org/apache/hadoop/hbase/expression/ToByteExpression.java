/*
 * Wraps another expression and converts its result to a BYTE EvaluationResult. evaluate runs the
 * sub-expression, then chooses a conversion by its result type and by the context's compatibility
 * mode. In HIVE mode, empty byte or string input maps to null instead of failing. Equality,
 * hashing and the Writable methods use only the wrapped expression.
 */
package org.apache.hadoop.hbase.expression;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.expression.evaluation.EvaluationContext;
import org.apache.hadoop.hbase.expression.evaluation.EvaluationException;
import org.apache.hadoop.hbase.expression.evaluation.EvaluationResult;
import org.apache.hadoop.hbase.expression.evaluation.EvaluationResult.ResultType;
import org.apache.hadoop.hbase.expression.evaluation.TypeConversionException;
import org.apache.hadoop.hbase.io.HbaseObjectWritable;

public class ToByteExpression implements Expression {
  private Expression subExpression;

  public ToByteExpression() {
  }

  public ToByteExpression(Expression subExpression) {
    this.subExpression = subExpression;
  }

  public Expression getSubExpression() { return subExpression; }

  @Override
  public EvaluationResult evaluate(EvaluationContext context) throws EvaluationException {
    if (subExpression == null) {
      throw new EvaluationException("Missing required arguments");
    }
    EvaluationResult eval = subExpression.evaluate(context);
    Byte res;
    try {
      if (eval.isNullResult()) {
        res = null;
      } else if (eval.isNumber()) {
        res = eval.asByte();
      } else if (eval.getResultType() == ResultType.BYTEARRAY || eval.getResultType() == ResultType.BYTESREFERENCE) {
        byte [] b = eval.asBytes();

        // Only the first byte is used, so the array {5, 9} gives 5. Outside HIVE mode an empty
        // array reaches b[0], and the ArrayIndexOutOfBoundsException it raises is rethrown below
        // as a TypeConversionException.
        if (b.length == 0 && context.getCompatibilityMode() == EvaluationContext.CompatibilityMode.HIVE) {
          res = null;
        } else {
          res = b[0];
        }
      } else if (eval.getResultType() == ResultType.STRING) {
        String str = eval.asString();

        // Byte.valueOf accepts decimal text in -128..127, so "42" gives 42. Both "300" and an
        // empty string outside HIVE mode throw NumberFormatException, which is wrapped below.
        if (str.isEmpty() && context.getCompatibilityMode() == EvaluationContext.CompatibilityMode.HIVE) {
          res = null;
        } else {
          res = Byte.valueOf(str);
        }
      } else {
        throw new TypeConversionException(eval.getResultType(), Byte.class);
      }
    } catch (Throwable t) {
      // EvaluationExceptions are rethrown as they are. Anything else becomes a
      // TypeConversionException to Byte with the original as its cause.
      if (t instanceof EvaluationException) {
        throw (EvaluationException)t;
      } else {
        throw (EvaluationException)new TypeConversionException(eval.getResultType(), Byte.class).initCause(t);
      }
    }
    return new EvaluationResult(res, ResultType.BYTE);
  }


  @Override
  public boolean equals(Object expr) {
    if (this == expr) {
      return true;
    }
    if (expr == null || !(expr instanceof ToByteExpression)) {
      return false;
    }
    ToByteExpression other = (ToByteExpression)expr;
    return (subExpression == null && other.subExpression == null) ||
        (subExpression != null && subExpression.equals(other.subExpression));
  }

  @Override
  public int hashCode() {
    // Two wrappers with null sub-expressions count as equal, so both hash to the same constant 1.
    return subExpression == null ? 1 : subExpression.hashCode();
  }

  @Override
  public String toString() {
    return "toByte(" + subExpression.toString() + ")";
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    subExpression = (Expression)HbaseObjectWritable.readObject(in, null);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // The runtime class of the sub-expression is written with it so readFields can rebuild the
    // same Expression type; this needs a non-null sub-expression.
    HbaseObjectWritable.writeObject(out, subExpression, subExpression.getClass(), null);
  }

  @Override
  public ResultType getReturnType() {
    return ResultType.BYTE;
  }
}
