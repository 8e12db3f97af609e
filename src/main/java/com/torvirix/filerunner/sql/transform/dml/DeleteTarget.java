/*
 * The object a DELETE removes rows from, in one of three forms chosen by the constructor. It is a
 * table name or table variable from a ddl_object, a table alias, or a limited rowset function held
 * as a BaseExpression. tree keeps the parse node the target came from.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.torvirix.filerunner.sql.transform.select.source.Alias;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class DeleteTarget {

    private final SQLName table;
    private final VariableExpression tableVariable;
    private final Alias alias;
    /**
     * Not final; only the rowset constructor gives it a non-null value.
     */
    BaseExpression openQ;
    private final ParseTree tree;

    DeleteTarget(TSqlParser.Ddl_objectContext insert_object) {
        TSqlParser.Full_table_nameContext table = insert_object.full_table_name();
        TerminalNode var = insert_object.LOCAL_ID();

        if (table != null) {
            this.table = new SQLName(table);
            tableVariable = null;
            openQ = null;
            tree = table;
        }
        else {
            tableVariable = new VariableExpression(var);
            this.table = null;
            openQ = null;
            tree = var;
        }

        this.alias = null;
    }

    DeleteTarget(TSqlParser.Table_aliasContext alias) {
        this.alias = new Alias(alias);

        this.table = null;
        this.tableVariable = null;

        // For an alias target, table, tableVariable and openQ are all null; only getAlias and
        // getTree carry data.
        tree = alias;
    }

    DeleteTarget(TSqlParser.Rowset_function_limitedContext insert_object) {
        this.table = null;
        this.tableVariable = null;
        openQ = new BaseExpression(insert_object);
        this.alias = null;

        this.tree = insert_object;
    }

    public SQLName getTable() {
        return table;
    }

    public VariableExpression getTableVariable() {
        return tableVariable;
    }

    public Alias getAlias() {
        return alias;
    }

    public ParseTree getTree() {
        return tree;
    }
}
