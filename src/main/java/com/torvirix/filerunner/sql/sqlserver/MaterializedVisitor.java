/*
 * Turns a parsed materialized column definition into a CreateColumn that holds the column's name
 * and the text of its expression. Either value is left null when the parse tree lacks it. Only
 * this rule is overridden, so every other rule behaves as in the base visitor.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;
import com.siggemannen.sql.antler.TSqlParserBaseVisitor;

public final class MaterializedVisitor extends TSqlParserBaseVisitor<CreateColumn> {
    @Override
    public CreateColumn visitMaterialized_column_definition(TSqlParser.Materialized_column_definitionContext ctx) {
        TSqlParser.IdContext name = ctx.colname;
        SQLName sqlname = null;
        if (name != null) {
            sqlname = new SQLName(name);
        }
        String dt = null;
        if (ctx.colexpression != null) {
            dt = ctx.colexpression.getText();
        }
        return new CreateColumn(sqlname, dt);
    }
}
