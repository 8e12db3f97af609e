/*
 * Represents a parenthesized derived table whose content is either a nested select or a table
 * value constructor. The select is turned into an expression by SelectStatementVisitor, and the
 * constructor is wrapped in TableValues. getTableExpression returns whichever was found.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.dml.SelectStatementVisitor;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser;

public class DerivedTable extends BaseExpression {

    private final Expression tableExpression;

    public DerivedTable(TSqlParser.Derived_tableContext pt) {
        super(pt);
        TSqlParser.Select_statementContext select = pt.select_statement();
        // The select statement is checked first, and the value constructor only when there is no
        // select. With neither, tableExpression is null and toString prints "Derived[null]".
        if (select != null) {
            tableExpression = select.accept(
                    new SelectStatementVisitor()
            );
        } else {
            TSqlParser.Table_value_constructorContext tv
                    = pt.table_value_constructor();
            if (tv != null) {
                tableExpression = new TableValues(tv);
            } else {
                tableExpression = null;
            }
        }
    }

    public Expression getTableExpression() {
        return tableExpression;
    }

    @Override
    public String toString() {
        return "Derived[" + tableExpression + "]";
    }
}
