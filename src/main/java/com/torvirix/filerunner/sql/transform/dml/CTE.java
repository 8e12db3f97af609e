/*
 * One common table expression from a WITH clause. The constructor converts its name, an optional
 * column alias list and the SELECT it defines from the parse node.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.select.source.ColumnAlias;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class CTE extends BaseExpression {

    private final SQLName cteName;
    private final List<ColumnAlias> columns = new ArrayList<>();
    private SelectQuery query;

    public CTE(TSqlParser.Common_table_expressionContext pt) {
        super(pt);

        this.cteName = new SQLName(pt.expression_name);
        // Without a column list, columns stays an empty list rather than null.
        if (pt.columns != null) {
            for (TSqlParser.IdContext col : pt.columns.col) {
                this.columns.add(new ColumnAlias(col));
            }
        }
        if (pt.select_statement() != null) {
            // Any result of SelectStatementVisitor other than a SelectQuery makes this cast throw
            // ClassCastException.
            this.query = (SelectQuery) pt.select_statement().accept(new SelectStatementVisitor());
        }
    }

    public SQLName getCteName() {
        return cteName;
    }

    public SelectQuery getQuery() {
        return query;
    }

    public List<ColumnAlias> getColumns() {
        return columns;
    }
}
