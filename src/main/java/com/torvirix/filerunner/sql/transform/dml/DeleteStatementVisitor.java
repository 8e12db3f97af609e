/*
 * Builds a DeleteQuery from a DELETE parse node by reading each optional part of the grammar rule
 * and passing it to the matching setter.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.select.source.TableSources;
import com.siggemannen.sql.antler.TSqlParser;

public class DeleteStatementVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitDelete_statement(TSqlParser.Delete_statementContext ctx) {
        DeleteQuery dq = new DeleteQuery(ctx);

        if (ctx.with_expression() != null) {
            dq.setCte(new WithCTE(ctx.with_expression()));
        }

        dq.setDeleteToken(ctx.DELETE());

        // The target comes only from delete_statement_from; without it the query keeps a null
        // target.
        TSqlParser.Delete_statement_fromContext from = ctx.delete_statement_from();
        if (from != null) {
            dq.setDeleteTarget(
                    from.ddl_object(),
                    from.table_alias(),
                    from.rowset_function_limited());
        }

        // Passed as a whole list, since the rule can return several OUTPUT clause nodes.
        if (ctx.output_clause() != null) {
            dq.setOutputInto(ctx.output_clause());
        }

        if (ctx.option_clause() != null) {
            dq.setOptions(new Options(ctx.option_clause()));
        }

        // Called without a null check because setWhere itself ignores a null condition.
        dq.setWhere(ctx.where);

        // The extra FROM sources are optional, and from stays null when they are absent.
        TSqlParser.Table_sourcesContext sources = ctx.table_sources();
        if (sources != null) {
            dq.setFrom(new TableSources(sources));
        }

        return dq;
    }
}
