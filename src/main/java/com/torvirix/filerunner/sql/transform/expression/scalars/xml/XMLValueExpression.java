/*
 * Holds an XML value method call: the source expression, the XQuery token, the SQL type token
 * naming the result type, and the parse context. getxQuery and getType each return their token's
 * text, or null when that token is null. The source may itself be an XMLQueryExpression for a
 * chained query call.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars.xml;

import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.Token;

public class XMLValueExpression extends RootExpression {
    private final Expression expression;
    private final Token xQuery;
    private final Token type;
    private final TSqlParser.Value_methodContext ctx;

    public XMLValueExpression(TSqlParser.Value_methodContext ctx, Expression expression, Token xQuery, Token type) {
        this.ctx = ctx;
        this.expression = expression;
        this.xQuery = xQuery;
        this.type = type;
    }

    public final Expression getExpression() {
        return expression;
    }

    public final String getxQuery() {
        return xQuery != null ? xQuery.getText() : null;
    }

    public final String getType() {
        return type != null ? type.getText() : null;
    }
}
