/*
 * Turns a T-SQL column definition parse node into a CreateColumn holding its name, type text,
 * identity flag and, when stated, nullability.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;
import com.siggemannen.sql.antler.TSqlParserBaseVisitor;

public final class ColumnDefinitionVisitor extends TSqlParserBaseVisitor<CreateColumn> {
    @Override
    public CreateColumn visitColumn_definition(TSqlParser.Column_definitionContext ctx) {
        TSqlParser.Data_typeContext datatype = ctx.data_type();
        TSqlParser.IdContext name = ctx.colname;
        SQLName sqlname = null;
        if (name != null){
            sqlname = new SQLName(name);
        }
        String dt = null;
        CreateColumn createColumn = null;
        // Type text comes from the compact expression tree, so decimal(10, 2) is stored as
        // decimal(10,2). A computed column stores its expression text and whether PERSISTED
        // appears, and a column with neither gets Unknown.
        if (datatype != null){
            dt = ClauseUtility.getExpressionTree(datatype).toString();
            createColumn = new CreateColumn(sqlname, dt);
        }else if (ctx.computed_exp != null){
            createColumn = new CreateColumn(sqlname, ClauseUtility.getExpressionTree(ctx.computed_exp).toString(), ctx.PERSISTED() != null);
        }else {
            createColumn = new CreateColumn(sqlname, "Unknown");
        }
        // Identity is set either by a separate identity clause or by IDENTITY appearing inside the
        // data type.
        createColumn.setIdentity(ctx.column_identity() != null || (datatype != null && datatype.IDENTITY() != null));
        TSqlParser.Null_notnullContext nullNotNull = ctx.null_notnull();
        // With no direct NULL or NOT NULL, each null_or_default entry is read in turn and the last
        // entry's value is kept.
        if (nullNotNull == null) {
            for (TSqlParser.Null_or_defaultContext nn : ctx.null_or_default()) {
                if (nn != null) {
                    nullNotNull = nn.null_notnull();
                }
            }
        }
        // Without any null spec the nullable flag is left untouched; NOT NULL gives false and
        // plain NULL gives true.
        if (nullNotNull != null) {
            createColumn.setNullable(nullNotNull.NOT() == null);
        }
        return createColumn;
    }

}
