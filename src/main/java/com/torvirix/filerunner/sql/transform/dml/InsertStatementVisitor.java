/*
 * Visits an INSERT statement and assembles an InsertQuery by calling its setters with the matching
 * parse children. It then picks the row source from either the statement-value node or a visited
 * query specification.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser;

public class InsertStatementVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitInsert_statement(TSqlParser.Insert_statementContext ctx) {
        InsertQuery iq = new InsertQuery(ctx);

        if (ctx.with_expression() != null) {
            iq.setWith(ctx.with_expression());
        }
        iq.setInsertToken(ctx.INSERT());
        iq.setIntoToken(ctx.INTO());
        // Both target alternatives are passed, and InsertQuery.setInsertTarget picks the one that
        // is present.
        iq.setInsertTarget(ctx.insert_object, ctx.insert_rowset);
        iq.setColumnList(ctx.insert_column_list());
        if (ctx.output_clause() != null) {
            iq.setOutputInto(ctx.output_clause());
        }
        if (ctx.option_clause() != null) {
            iq.setOptions(new Options(ctx.option_clause()));
        }
        // The statement-value node takes precedence. When neither it nor a query specification
        // exists, the source stays null.
        if (ctx.insert_statement_value() != null) {
            iq.setSource(new InsertSource(ctx.insert_statement_value()));
        } else {
            var qs = ctx.query_specification();
            if (qs != null) {
                // The cast relies on SelectStatementVisitor returning a SelectQuery for a query
                // specification.
                var sq = (SelectQuery) qs.accept(new SelectStatementVisitor());
                // Only the first ORDER BY clause is attached to the select.
                if (ctx.order_by_clause().size() > 0) {
                    sq.setOrderBy(ctx.order_by_clause().get(0));
                }
                sq.setUnions(ctx.unions);
                iq.setSource(new InsertSource(sq));
            }
        }

        return iq;
    }


}
