/*
 * Visitor that turns each select-list element node into a SelectColumn, leaving every other node
 * kind to BaseExpressionVisitor.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser.*;

public class SelectListElementVisitor extends BaseExpressionVisitor {

  @Override
  public Expression visitSelect_list_elem(Select_list_elemContext ctx) {
    return new SelectColumn(ctx);
  }
}
