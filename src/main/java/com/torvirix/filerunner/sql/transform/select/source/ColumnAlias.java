/*
 * Holds one column alias name taken from the parse tree: a single identifier, a quoted string, or
 * a whole rule context. The two parse helpers turn alias list nodes into lists that keep source
 * order.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ColumnAlias extends BaseExpression {


    private final SQLName name;

    public ColumnAlias(TSqlParser.IdContext column_name) {
        super(column_name);
        // A null identifier leaves the name null instead of throwing.
        name = column_name != null ? new SQLName(column_name) : null;
    }

    public ColumnAlias(ParserRuleContext context) {
        super(context);
        // Any rule context is accepted; Source uses this for a table hint node that is
        // reinterpreted as a column name.
        name = new SQLName(context);
    }

    public ColumnAlias(TSqlParser.Column_aliasContext pt) {
        super(pt);
        TSqlParser.IdContext id = pt.id();
        TerminalNode name = pt.STRING();
        // The identifier is preferred over the string literal. With neither, the name stays null.
        this.name = id != null ? new SQLName(id) : (name != null ? new SQLName(name, pt) : null);
    }

    public ColumnAlias(TSqlParser.Full_column_nameContext fullName) {
        // Only the column_name field of the full name is used, so anything else in the full column
        // name is not part of the alias.
        this(fullName.column_name);
    }

    public static List<ColumnAlias> parse(TSqlParser.Full_column_name_listContext ctx){
        List<ColumnAlias>aliases = new ArrayList<>();
        // A null list node gives an empty but mutable list, never null.
        if (ctx != null) {
            for (TSqlParser.Full_column_nameContext cx : ctx.full_column_name()) {
                aliases.add(new ColumnAlias(cx));
            }
        }
        return aliases;
    }

    public static List<ColumnAlias> parse(TSqlParser.Column_alias_listContext ctx){
        List<ColumnAlias>aliases = new ArrayList<>();
        if (ctx != null) {
            // Each identifier of the alias list becomes one ColumnAlias in order, so "(a, b)"
            // yields two entries.
            for (TSqlParser.IdContext cx : ctx.alias) {
                aliases.add(new ColumnAlias(cx));
            }
        }
        return aliases;
    }

    public SQLName getName() {
        return name;
    }
}
