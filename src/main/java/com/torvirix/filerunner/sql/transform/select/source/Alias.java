/*
 * Wraps the table alias of a FROM item, built from one of three parse-tree shapes, and holds an
 * optional alias name plus any table hints written with it. Source reads those hints back through
 * the package-private getHints and merges them with its own hint list.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.Collections;
import java.util.List;

public class Alias extends BaseExpression {

    private final SQLName alias;

    private final List<Hint> hints;

    public Alias(TSqlParser.As_table_aliasContext ctx) {
        super(ctx);
        TSqlParser.Table_aliasContext alias = ctx.table_alias();
        if (alias != null) {
            // A table alias node can exist without an id, so the name may be null even here. The
            // hints are parsed either way.
            this.alias = alias.id() != null ? new SQLName(alias.id()) : null;
            hints = Hint.parseHints(alias.with_table_hints());
        } else {
            // Without an alias node there is no name and the hint list is empty and immutable.
            hints = Collections.emptyList();
            this.alias = null;
        }
    }

    public Alias(TSqlParser.Table_aliasContext alias) {
        super(alias);
        this.alias = alias.id() != null ? new SQLName(alias.id()) : null;
        hints = Hint.parseHints(alias.with_table_hints());
    }

    public Alias(TSqlParser.IdContext ctx) {
        super(ctx);
        alias = new SQLName(ctx);
        hints = Collections.emptyList();
    }

    public SQLName getAlias() {
        return alias;
    }

    List<Hint> getHints() {
        return hints;
    }

    @Override
    public String toString() {
        // A null alias name prints as " AS null".
        return " AS " + alias;
    }

}
