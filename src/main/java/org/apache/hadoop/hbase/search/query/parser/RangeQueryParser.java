/*
 * Turns a range expression into a Lucene range query whose form depends on the field's declared
 * type. INT, LONG, FLOAT and DOUBLE fields get a NumericRangeQuery whose bounds are parsed as that
 * type, and every other type gets a text range. Lucene treats a null bound as unbounded on that
 * side. Expressions of any other kind are rejected with IndexQueryException.
 */
package org.apache.hadoop.hbase.search.query.parser;

import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexUtils;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.hadoop.hbase.search.query.expression.RangeQueryExpression;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;

/**
 * Parse the QueryExpression to Range query.
 */
public class RangeQueryParser implements QueryParser {

  /** {@inheritDoc} */
  @Override
  public Query parse(IndexMetadata.IndexFieldMetadata fieldMetadata, QueryExpression expression)
          throws IndexQueryException {
    // Type safe
    if (expression instanceof RangeQueryExpression) {
      RangeQueryExpression rqe = (RangeQueryExpression) expression;

      // The type alone picks the query form. A null type makes the switch throw
      // NullPointerException.
      IndexMetadata.IndexFieldType type = fieldMetadata.getType();
      Query query = null;
      switch (type) {
      case INT:
        // Integer.valueOf throws NumberFormatException for a bound such as "1.5" or "abc". This is
        // not caught here, so it escapes as an unchecked exception rather than
        // IndexQueryException.
        query =
                NumericRangeQuery.newIntRange(rqe.getName(),
                        (IndexUtils.isEmpty(rqe.getLowerValue()) ? null : Integer.valueOf(rqe
                                .getLowerValue())), (IndexUtils.isEmpty(rqe.getUpperValue()) ? null
                                : Integer.valueOf(rqe.getUpperValue())), rqe.isIncludeLower(),
                        rqe.isIncludeUpper());
        break;
      case LONG:
        // A bound such as "3000000000" parses here but would fail in the INT case.
        query =
                NumericRangeQuery.newLongRange(rqe.getName(),
                        (IndexUtils.isEmpty(rqe.getLowerValue()) ? null : Long.valueOf(rqe
                                .getLowerValue())), (IndexUtils.isEmpty(rqe.getUpperValue()) ? null
                                : Long.valueOf(rqe.getUpperValue())), rqe.isIncludeLower(),
                        rqe.isIncludeUpper());
        break;
      case FLOAT:
        // Bounds are rounded to float precision, so "0.1" becomes the nearest float, matching how
        // float values compare.
        query =
                NumericRangeQuery.newFloatRange(rqe.getName(),
                        (IndexUtils.isEmpty(rqe.getLowerValue()) ? null : Float.valueOf(rqe
                                .getLowerValue())), (IndexUtils.isEmpty(rqe.getUpperValue()) ? null
                                : Float.valueOf(rqe.getUpperValue())), rqe.isIncludeLower(),
                        rqe.isIncludeUpper());
        break;
      case DOUBLE:
        query =
                NumericRangeQuery.newDoubleRange(rqe.getName(),
                        (IndexUtils.isEmpty(rqe.getLowerValue()) ? null : Double.valueOf(rqe
                                .getLowerValue())), (IndexUtils.isEmpty(rqe.getUpperValue()) ? null
                                : Double.valueOf(rqe.getUpperValue())), rqe.isIncludeLower(),
                        rqe.isIncludeUpper());
        break;
      case STRING:
      // Types without a numeric case fall back to a text range compared character by character, so
      // "10" sorts before "9". An empty bound leaves that side open, as in the numeric cases.
      default:
        query =
                TermRangeQuery.newStringRange(rqe.getName(),
                        (IndexUtils.isEmpty(rqe.getLowerValue()) ? null : rqe.getLowerValue()),
                        (IndexUtils.isEmpty(rqe.getUpperValue()) ? null : rqe.getUpperValue()),
                        rqe.isIncludeLower(), rqe.isIncludeUpper());
        break;
      }

      return query;
    }

    // Reached for any non-range expression, including null, because instanceof is false for null.
    throw new IndexQueryException("Incorrectc query expression[" + expression + "]!");
  }

}
