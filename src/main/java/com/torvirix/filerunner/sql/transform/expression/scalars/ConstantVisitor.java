/*
 * Visitor for constant rules. Each literal token type becomes a matching expression class, and the
 * whole constant result is wrapped in a Constant that keeps the rule context.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.MinusSignExpression;
import com.torvirix.filerunner.sql.transform.expression.PlusSignExpression;
import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ConstantVisitor extends BaseExpressionVisitor {
    @Override
    public Expression visitConstant(TSqlParser.ConstantContext ctx) {
        // The base visit of the constant's children produces the inner expression, and this wraps
        // it with the context.
        return new Constant(ctx, (Expression) super.visitConstant(ctx));
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        // Maps each literal token type to its own class; DOLLAR yields a DollarExpression that
        // later merges with the following number.
        switch(node.getSymbol().getType()) {
            case TSqlLexer.DECIMAL:
                return new DecimalExpression(node);
            case TSqlLexer.STRING:
                return new StringConstant(node);
            case TSqlLexer.BINARY:
                return new BinaryConstant(node);
            case TSqlLexer.FLOAT:
                return new FloatExpression(node);
            case TSqlLexer.REAL:
                return new RealExpression(node);
            case TSqlLexer.DOLLAR:
                return new DollarExpression(node);
            case TSqlLexer.PLUS:
                return new PlusSignExpression(node);
            case TSqlLexer.MINUS:
                return new MinusSignExpression(node);
            // Unrecognised tokens still become plain TerminalExpressions rather than the base
            // visitor's default.
            default:
                return new TerminalExpression(node);
        }
    }
}
