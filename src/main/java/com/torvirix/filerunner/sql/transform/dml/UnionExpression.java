/*
 * Represents one set operator that follows a query (UNION, UNION ALL, EXCEPT or INTERSECT)
 * together with the query on its right. The operator is chosen by which keyword terminals exist in
 * the node. The right-hand query is built with SelectStatementVisitor from either spec or op.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.siggemannen.sql.antler.TSqlParser.*;

import org.antlr.v4.runtime.tree.TerminalNode;

public class UnionExpression extends BaseExpression {

  private static enum UnionOperator {
    UNION,
    UNION_ALL,
    EXCEPT,
    INTERSECT
  }

  private TerminalNode operator;
  private TerminalNode all;
  private final UnionExpression.UnionOperator type;
  private SelectQuery query;

  public UnionExpression(Sql_unionContext pt) {
    super(pt);

    TerminalNode union = pt.UNION();
    TerminalNode all = pt.ALL();
    TerminalNode except = pt.EXCEPT();
    TerminalNode intersect = pt.INTERSECT();

    // UNION is checked first, and ALL matters only with it. Example: "UNION ALL" has both
    // terminals, giving UNION_ALL with operator set to the UNION token and all set to the ALL
    // token.
    if (union != null) {
      if (all != null) {
        type = UnionOperator.UNION_ALL;
        this.all = all;
      } else {
        type = UnionOperator.UNION;
      }
      operator = union;
    } else if (except != null) {
      type = UnionOperator.EXCEPT;
      operator = except;
    } else if (intersect != null) {
      type = UnionOperator.INTERSECT;
      operator = intersect;
    } else {
      // When no keyword terminal is present, both type and operator stay null.
      type = null;
    }

    // spec is preferred over op. If both are null, query stays null.
    if (pt.spec != null) {
      query = (SelectQuery) pt.spec.accept(new SelectStatementVisitor());
    } else if (pt.op != null) {
      query = (SelectQuery) pt.op.accept(new SelectStatementVisitor());
    }
  }

  public SelectQuery getQuery() {
    return query;
  }

  public UnionExpression.UnionOperator getType() {
    return type;
  }
}
