/*
 * Wraps a NOT token that PredicateVisitor emits among a predicate's children.
 */
package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class NotExpression extends TerminalExpression {

    public NotExpression(TerminalNode t) {
        super(t);
    }
}
