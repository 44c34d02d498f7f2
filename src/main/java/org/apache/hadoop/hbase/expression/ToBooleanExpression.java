/*
 * Wraps another expression and converts its result to a BOOLEAN EvaluationResult, and a null
 * result passes through as null. evaluate runs the sub-expression first, then picks a conversion
 * by the result's type. Equality, hashing and the Writable methods all depend only on the one
 * wrapped expression, so two wrappers match exactly when their sub-expressions do.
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
import org.apache.hadoop.hbase.util.Bytes;

public class ToBooleanExpression implements Expression {
  /**
   * The wrapped expression. A constructor or readFields sets it, and evaluate rejects it while it
   * is still null.
   */
  private Expression subExpression;

  /**
   * Leaves subExpression null, so readFields must fill it before evaluate, toString or write is
   * called.
   */
  public ToBooleanExpression() {
  }

  public ToBooleanExpression(Expression subExpression) {
    this.subExpression = subExpression;
  }

  public Expression getSubExpression() { return subExpression; }

  @Override
  public EvaluationResult evaluate(EvaluationContext context) throws EvaluationException {
    if (subExpression == null) {
      throw new EvaluationException("Missing required arguments");
    }
    EvaluationResult eval = subExpression.evaluate(context);
    Boolean res;
    try {
      // A null result stays null instead of becoming false, so the outcome is a null BOOLEAN.
      if (eval.isNullResult()) {
        res = null;
      } else if (eval.getResultType() == ResultType.BOOLEAN) {
        res = eval.asBoolean();
      } else if (eval.getResultType() == ResultType.BYTEARRAY || eval.getResultType() == ResultType.BYTESREFERENCE) {
        byte [] b = eval.asBytes();
        // An empty array, from either byte type, gives false in every compatibility mode. Other
        // lengths go to Bytes.toBoolean, and any exception it throws is wrapped below.
        if (b.length == 0) {
          res = false;
        } else {
          res = Bytes.toBoolean(b);
        }
      } else if (eval.getResultType() == ResultType.STRING) {
        // Boolean.valueOf never throws: "true" in any letter case gives true, and any other text,
        // such as "yes" or "", gives false.
        res = Boolean.valueOf(eval.asString());
      } else {
        throw new TypeConversionException(eval.getResultType(), Boolean.class);
      }
    } catch (Throwable t) {
      // EvaluationExceptions pass through unchanged. Any other failure becomes a
      // TypeConversionException naming the source type and Boolean, with the original as its
      // cause.
      if (t instanceof EvaluationException) {
        throw (EvaluationException)t;
      } else {
        throw (EvaluationException)new TypeConversionException(eval.getResultType(), Boolean.class).initCause(t);
      }
    }
    return new EvaluationResult(res, ResultType.BOOLEAN);
  }


  @Override
  public boolean equals(Object expr) {
    if (this == expr) {
      return true;
    }
    if (expr == null || !(expr instanceof ToBooleanExpression)) {
      return false;
    }
    ToBooleanExpression other = (ToBooleanExpression)expr;
    return (subExpression == null && other.subExpression == null) ||
        (subExpression != null && subExpression.equals(other.subExpression));
  }

  @Override
  public int hashCode() {
    return subExpression == null ? 1 : subExpression.hashCode();
  }

  @Override
  public String toString() {
    return "toBoolean(" + subExpression.toString() + ")";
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
    return ResultType.BOOLEAN;
  }
}
