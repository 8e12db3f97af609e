package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.MinusSignExpression;
import com.torvirix.filerunner.sql.transform.expression.PlusSignExpression;
import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ConstantVisitor extends BaseExpressionVisitor {
    @Override
    public Expression visitConstant(TSqlParser.ConstantContext ctx) {
        // Wraps the aggregated child result, so a sign and its number stay under one Constant.
        return new Constant(ctx, (Expression) super.visitConstant(ctx));
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        switch(node.getSymbol().getType()) {
            case 964:
                return new DecimalExpression(node);
            case 966:
                return new StringConstant(node);
            case 967:
                return new BinaryConstant(node);
            case 968:
                return new FloatExpression(node);
            case 969:
                return new RealExpression(node);
            case 987:
                return new DollarExpression(node);
            case 996:
                return new PlusSignExpression(node);
            case 997:
                return new MinusSignExpression(node);
            // Unmatched token types become a plain TerminalExpression instead of going to the base
            // visitor.
            default:
                return new TerminalExpression(node);
        }
    }
}
