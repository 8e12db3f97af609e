/*
 * Holds a table reference as an SQLName. It is built from a full table name, a plain table name,
 * an unfinished alias node, or a ready name with its tree. toString prints only the name, so
 * printing needs a non-null name.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.ParseTree;

public class Table extends BaseExpression {

    private final SQLName name;

    public Table (TSqlParser.Full_table_nameContext pt) {
        super(pt);
        name =  new SQLName(pt);
    }

    public Table (TSqlParser.Table_nameContext ctx) {
        super(ctx);
        name = new SQLName(ctx);
    }

    /**
     * Source uses an unfinished alias node as the table name when the name-with-hint rule has no
     * table_name.
     */
    public Table(TSqlParser.Unfinished_aliasContext ctx) {
        super(ctx);
        name = new SQLName(ctx);
    }

    /**
     * The name and the tree are taken as given and are not checked against each other.
     */
    public Table(SQLName tableName, ParseTree tree) {
        super(tree);
        name = tableName;
    }

    public SQLName getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
