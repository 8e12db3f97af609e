/*
 * Holds the arguments of a CHANGES change-table call: the table and an optional changes id. Both
 * are parsed once in the constructor.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.select.source.Table;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class ChangesArguments extends BaseExpression {
    private final Table tableName;
    private final Expression changesId;

    public ChangesArguments(TSqlParser.Change_table_changesContext pt) {
        super(pt);

        tableName = new Table(pt.changetable);
        // The id token is wrapped in a terminal node so that PrimitiveExpressionVisitor can
        // classify it like any terminal; it is null when the rule has no id.
        changesId = pt.changesid != null ? new PrimitiveExpressionVisitor().visitTerminal(new TerminalNodeImpl(pt.changesid)) : null;
    }

    public Table getTableName() {
        return tableName;
    }

    public Expression getChangesId() {
        return changesId;
    }
}
