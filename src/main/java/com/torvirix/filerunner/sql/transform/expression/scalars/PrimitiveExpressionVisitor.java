/*
 * Maps primitive parse-tree nodes to expression nodes. Constants are handed to ConstantVisitor,
 * and single tokens are sorted by lexer token type into variable, string, NULL or DEFAULT leaf
 * nodes. Any other node falls back to the base visitor, whose default result here is a fresh,
 * empty PrimitiveExpression.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

public class PrimitiveExpressionVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitConstant(TSqlParser.ConstantContext ctx) {
        return visitAndReturn2(new ConstantVisitor(), ctx);
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        // Token types of the generated TSqlParser
        switch (node.getSymbol().getType()) {
            case TSqlLexer.LOCAL_ID:
                return new VariableExpression(node);
            case TSqlLexer.STRING:
                return new StringConstant(node);
            case TSqlLexer.NULL:
                return new NullExpression(node);
            case TSqlLexer.DEFAULT:
                return new DefaultValueExpression(node);
        }
        // Any token type not listed above is left to the base class behaviour.
        return super.visitTerminal(node);
    }

    @Override
    protected Expression defaultResult() {
        return new PrimitiveExpression();
    }

}
