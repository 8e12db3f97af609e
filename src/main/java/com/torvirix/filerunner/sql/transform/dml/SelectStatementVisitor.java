/*
 * Turns select-statement parse nodes into a SelectQuery by walking down from the standalone
 * statement through query expressions to query specifications, which QuerySpecificationVisitor
 * builds. Each level adds its own parts to the SelectQuery returned from below. The
 * query-expression level attaches set operators, the select-statement level adds ORDER BY and
 * OPTION, and the standalone level adds WITH and the full context.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser.*;

public class SelectStatementVisitor extends BaseExpressionVisitor {

  @Override
  public Expression visitSelect_statement_standalone(Select_statement_standaloneContext ctx) {
    Select_statementContext select_statement = ctx.select_statement();

    // A standalone node without a select statement yields null, not a SelectQuery.
    if (select_statement == null) {
      return null;
    }
    SelectQuery sq = (SelectQuery) visitSelect_statement(select_statement);

    if (sq != null) {
      // WITH is attached only here, after the inner query exists, because the inner visitors never
      // see the with_expression node.
      sq.setWith(ctx.with_expression());
      sq.setFullContext(ctx);
    }
    return sq;
  }


  @Override
  public Expression visitQuery_specification(Query_specificationContext ctx) {
    return ctx.accept(new QuerySpecificationVisitor());
  }

  @Override
  public Expression visitQuery_expression(Query_expressionContext ctx) {
    Query_expressionContext qex = ctx.query_expression();
    Query_specificationContext qes = ctx.query_specification();
    // A nested query expression is handled by recursion, then the unions held by this
    // expression are attached to the query it returned.
    if (qex != null) {
      SelectQuery sq = (SelectQuery) visitQuery_expression(qex);
      sq.setUnions(ctx.sql_union());
      return sq;
    } else if (qes != null) {
      SelectQuery sq = (SelectQuery) visitQuery_specification(qes);
      sq.setUnions(ctx.sql_union());
      return sq;
    } else {
      // With neither a nested expression nor a specification, an empty SelectQuery holding only
      // this context is returned.
      return new SelectQuery(ctx);
    }
  }

  @Override
  public Expression visitSelect_statement(Select_statementContext ctx) {
    Query_expressionContext exp = ctx.query_expression();
    SelectQuery sq = (SelectQuery) visitQuery_expression(exp);
    if (sq != null) {
      // ORDER BY and OPTION belong to the whole statement, so they are set on the query returned
      // for its top query expression.
      sq.setOrderBy(ctx.order_by_clause());
      sq.setOptions(ctx.option_clause());
    }
    return sq;
  }
}
