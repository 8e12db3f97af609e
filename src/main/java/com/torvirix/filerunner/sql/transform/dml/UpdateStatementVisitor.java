/*
 * Builds an UpdateQuery from an update statement node, passing each optional clause only when it
 * is present. Merge statements are handed straight to MergeQuery.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.select.source.TableSources;
import com.siggemannen.sql.antler.TSqlParser.*;

public class UpdateStatementVisitor extends BaseExpressionVisitor {

  @Override
  public Expression visitUpdate_statement(Update_statementContext ctx) {
    UpdateQuery dq = new UpdateQuery(ctx);

    if (ctx.with_expression() != null) {
      // The WITH clause is converted here rather than inside UpdateQuery, which only stores it.
      dq.setCte(new WithCTE(ctx.with_expression()));
    }

    dq.setUpdateToken(ctx.UPDATE());

    // Both candidates are passed so that UpdateQuery can pick whichever one is non-null.
    dq.setUpdateTarget(ctx.ddl_object(), ctx.rowset_function_limited());

    if (ctx.output_clause() != null) {
      dq.setOutputInto(ctx.output_clause());
    }
    if (ctx.option_clause() != null) {
      dq.setOptions(new Options(ctx.option_clause()));
    }

    // No null check is needed because setWhere ignores null.
    dq.setWhere(ctx.where);

    Table_sourcesContext sources = ctx.table_sources();

    if (sources != null) {
      dq.setFrom(new TableSources(sources));
    }

    return dq;
  }

  @Override
  public Expression visitMerge_statement(Merge_statementContext ctx) {
    return new MergeQuery(ctx);
  }
}
