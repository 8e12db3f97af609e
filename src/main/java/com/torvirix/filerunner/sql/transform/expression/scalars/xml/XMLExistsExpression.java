/*
 * Holds an XML exist method call: the expression the method is applied to, the XQuery string token
 * and the parse context. getxQuery returns the token text, or null when no token was given.
 * getExpression may be null when the visitor found no source.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars.xml;

import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.Token;

public class XMLExistsExpression extends RootExpression {
    private final Expression expression;
    private final Token xQuery;
    private final TSqlParser.Exist_methodContext ctx;

    public XMLExistsExpression(TSqlParser.Exist_methodContext ctx, Expression expression, Token xQuery) {
        this.ctx = ctx;
        this.expression = expression;
        this.xQuery = xQuery;
    }

    public final Expression getExpression() {
        return expression;
    }

    public final String getxQuery() {
        return xQuery != null ? xQuery.getText() : null;
    }
}
