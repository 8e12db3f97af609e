/*
 * Wraps one table hint node as an expression. parseHints turns a hint list node into a mutable
 * list that keeps source order.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class Hint extends BaseExpression {

    public Hint(TSqlParser.Table_hintContext pt) {
        super(pt);
    }

    public static List<Hint> parseHints(TSqlParser.With_table_hintsContext hints) {
        List<Hint> h= new ArrayList<>();
        // A null hint list gives an empty list, so callers can always add it to another list.
        if (hints != null) {
            for (TSqlParser.Table_hintContext cx : hints.hint) {
                h.add(new Hint(cx));
            }
        }
        return h;
    }

    @Override
    public String toString() {
        // Prints whatever the base expression's getValue returns.
        return getValue();
    }
}
