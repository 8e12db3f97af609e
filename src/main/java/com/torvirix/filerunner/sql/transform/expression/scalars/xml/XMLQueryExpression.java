/*
 * Holds an XML query method call: the source expression, the XQuery token and the parse context.
 * When the visitor builds it, the source is a variable, a column or a table name. getxQuery yields
 * the token text, or null for a null token.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars.xml;

import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.Token;

public class XMLQueryExpression extends RootExpression {
    private final Expression expression;
    private final Token xQuery;
    private final TSqlParser.Query_methodContext ctx;

    public XMLQueryExpression(TSqlParser.Query_methodContext ctx, Expression expression, Token xQuery) {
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
