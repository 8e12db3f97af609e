package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.dml.SelectStatementVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.NullExpression;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Builds predicate trees. Nested selects, expressions and comparison operators go to their own
 * visitors, and keyword tokens become marker nodes.
 */
public class PredicateVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitSelect_statement(TSqlParser.Select_statementContext ctx) {
        return new SelectStatementVisitor().visitSelect_statement(ctx);
    }

    @Override
    public Expression visitPredicate(TSqlParser.PredicateContext ctx) {
        return super.visitPredicate(ctx);
    }

    @Override
    public Expression visitExpression(TSqlParser.ExpressionContext ctx) {
        return visitAndReturn(new ExpressionVisitor(), ex -> ex.visitExpression(ctx), this);
    }

    @Override
    public Expression visitComparison_operator(TSqlParser.Comparison_operatorContext ctx) {
        return visitAndReturn(new ComparisonOperationVisitor(), ex -> ex.visitComparison_operator(ctx), this);
    }

    /**
     * Child results of a predicate visit collect into a fresh PredicateExpression.
     */
    @Override
    protected Expression defaultResult() {
        return new PredicateExpression();
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        // token type codes of the TSql lexer
        switch (node.getSymbol().getType()) {
            // Arrow cases do not fall through, so each code yields exactly one node type.
            case 4 -> {
                return new LogicalAndExpression(node);
            }

            // These three codes share one node type.
            case 2, 5, 162 -> {
                return new AllSomeAnyExpression(node);
            }

            case 85 -> {
                return new InExpression(node);
            }

            case 60 -> {
                return new EscapeExpression(node);
            }

            case 12 -> {
                return new BetweenExpression(node);
            }

            case 108 -> {
                return new NullExpression(node);
            }

            case 106 -> {
                return new NotExpression(node);
            }

            case 93 -> {
                return new IsExpression(node);
            }

            case 98 ->  {
                return new LikeExpression(node);
            }
        }

        // Any other token type falls back to the base handling.
        return super.visitTerminal(node);
    }
}
