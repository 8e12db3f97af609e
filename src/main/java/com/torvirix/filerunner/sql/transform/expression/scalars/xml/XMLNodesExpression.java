/*
 * Holds an XML nodes method call: the source expression, the XQuery token and the parse context.
 * getxQuery returns the token text, or null when the token is null. getExpression returns the
 * source exactly as it was given to the constructor.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars.xml;

import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.Token;

public class XMLNodesExpression extends RootExpression {
    private final Expression expression;
    private final Token xQuery;
    private final TSqlParser.Nodes_methodContext ctx;

    public XMLNodesExpression(TSqlParser.Nodes_methodContext ctx, Expression expression, Token xQuery) {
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
