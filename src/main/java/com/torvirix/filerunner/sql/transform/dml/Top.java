/*
 * Holds a parsed TOP clause: whether the limit counts rows or a percent, the limit as an
 * Expression, and the WITH TIES flag. The count form is checked first and any other clause is
 * treated as a percent. A null clause gives an object with both flags false and no expression.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.DecimalExpression;
import com.siggemannen.sql.antler.TSqlParser.*;

public class Top {

  /**
   * count and percent are mutually exclusive, and both are false only for a null clause.
   */
  private final boolean count;
  private final boolean percent;
  /**
   * Not final because the null-clause path never assigns it, leaving it null.
   */
  private Expression topExpression;
  private final boolean withTies;
  private final Top_countContext topCount;
  private final Top_percentContext topPercent;

  public Top(Top_clauseContext top) {
    if (top == null) {
      topCount = null;
      topPercent = null;
      withTies = false;
      percent = false;
      count = false;
      return;
    }

    withTies = top.TIES() != null;

    topCount = top.top_count();
    topPercent = top.top_percent();
    if (topCount != null) {
      count = true;
      percent = false;

      // When the grammar supplied topcount_expression it is converted with ExpressionVisitor.
      // Otherwise the count_constant token is wrapped as a DecimalExpression.
      topExpression =
          topCount.topcount_expression != null
              ? topCount.topcount_expression.accept(new ExpressionVisitor())
              : new DecimalExpression(topCount.count_constant);
    } else {
      // This branch expects top_percent to be present whenever top_count is absent.
      count = false;
      percent = true;

      topExpression =
          topPercent.topper_expression != null
              ? topPercent.topper_expression.accept(new ExpressionVisitor())
              : new DecimalExpression(topPercent.percent_constant);
    }
  }

  public Expression getTopExpression() {
    return topExpression;
  }

  public boolean isCount() {
    return count;
  }

  public boolean isPercent() {
    return percent;
  }

  public Top_countContext getTopCount() {
    return topCount;
  }

  public Top_percentContext getTopPercent() {
    return topPercent;
  }

  public boolean isWithTies() {
    return withTies;
  }
}
