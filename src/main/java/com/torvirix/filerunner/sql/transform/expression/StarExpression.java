/*
 * Expression for a star in a select list, holding the star's token.
 */
package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.Token;

public class StarExpression extends Expression {
    private final Token token;

    public StarExpression(Token t) {
        this.token = t;
    }

    public Token getToken() {
        return token;
    }
}
