/*
 * Visitor for unary operations. Sign and bit-not tokens become their own expression types, and any
 * full operand expression is handed to a fresh ExpressionVisitor that is held in current only
 * while it runs.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

public class UnaryOperationExpressionVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitExpression(TSqlParser.ExpressionContext ctx) {
        // Installs the visitor in current during the walk and clears it afterwards, so it does not
        // stay installed for later visits.
        current = new ExpressionVisitor();
        Expression ex = (Expression) ctx.accept(current);
        current = null;

        return ex;
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        // Only PLUS, MINUS and BIT_NOT are mapped; other tokens go to the base visitor.
        switch(node.getSymbol().getType()) {
            case TSqlLexer.PLUS:
                return new PlusSignExpression(node);
            case TSqlLexer.MINUS:
                return new MinusSignExpression(node);
            case TSqlLexer.BIT_NOT:
                return new BitNotUnaryExpression(node);
            default:
                return super.visitTerminal(node);
        }
    }
}
