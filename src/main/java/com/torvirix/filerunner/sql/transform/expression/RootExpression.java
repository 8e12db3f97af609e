/*
 * Base expression that only collects: aggregate appends every child result and returns itself, so
 * all results of a visit land in one list in order. The static getValue helpers return the text of
 * a token, terminal node or identifier, or null when given null.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

public class RootExpression extends Expression {

    @Override
    public Expression aggregate(Expression nextResult) {
        expressions.add(nextResult);
        return this;
    }

    public static String getValue(Token t) {
        if (t != null)
            return t.getText();
        return null;
    }

    public static String getValue(TerminalNode tn) {
        if (tn != null)
            return tn.getText();
        return null;
    }

    public static String getValue(TSqlParser.IdContext id) {
        if (id != null)
            return id.getText();
        return null;
    }

}
