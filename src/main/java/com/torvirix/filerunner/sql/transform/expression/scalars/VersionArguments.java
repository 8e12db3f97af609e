/*
 * Holds the parsed arguments of a change_table_version node: the versioned table, the column names
 * from an optional column list, and the primary-key values. Everything is filled in once in the
 * constructor, and only the table has a getter.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.dml.SelectListElementVisitor;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.ColumnNameExpression;
import com.torvirix.filerunner.sql.transform.select.source.Table;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class VersionArguments extends BaseExpression {
    private final Table tableName;
    private final List<ColumnNameExpression> columns = new ArrayList<>();
    private final List<ColumnNameExpression> values = new ArrayList<>();

    public VersionArguments(TSqlParser.Change_table_versionContext ctx) {
        super(ctx);
        this.tableName = new Table(ctx.versiontable);

        TSqlParser.Full_column_name_listContext names = ctx.full_column_name_list();

        // The column list is optional; without it, columns stays empty while the key values are
        // still read.
        if (names != null) {
            for (TSqlParser.Full_column_nameContext column : names.column) {
                this.columns.add(new ColumnNameExpression(column));
            }
        }

        // Each key value element must come back from SelectListElementVisitor as a
        // ColumnNameExpression, or the cast throws ClassCastException.
        for (TSqlParser.Select_list_elemContext elemContext : ctx.pk_values) {
            values.add((ColumnNameExpression) elemContext.accept(new SelectListElementVisitor()));
        }
    }

    public Table getTableName() {
        return tableName;
    }
}
