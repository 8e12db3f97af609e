/*
 * Walks a search condition and builds a PredicateExpression holding its parts in visit order.
 * Nested SELECT statements are handed to SelectStatementVisitor. Expression and comparison nodes
 * are delegated through visitAndReturn to a fresh ExpressionVisitor or ComparisonOperationVisitor.
 * In visitTerminal, predicate keyword tokens become small marker types, so the resulting parts can
 * tell AND, IN, IS, LIKE, NULL and the rest apart.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.dml.SelectStatementVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.NullExpression;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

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

    @Override
    protected Expression defaultResult() {
        // Each call supplies a new PredicateExpression as the starting result, so parts from
        // separate predicates are never mixed.
        return new PredicateExpression();
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        // token type codes of the TSql lexer
        switch (node.getSymbol().getType()) {
            case TSqlLexer.AND -> {
                return new LogicalAndExpression(node);
            }

            // The three quantifier keywords share one type, AllSomeAnyExpression.
            case TSqlLexer.ALL, TSqlLexer.ANY, TSqlLexer.SOME -> {
                return new AllSomeAnyExpression(node);
            }

            case TSqlLexer.IN -> {
                return new InExpression(node);
            }

            case TSqlLexer.ESCAPE -> {
                return new EscapeExpression(node);
            }

            case TSqlLexer.BETWEEN -> {
                return new BetweenExpression(node);
            }

            case TSqlLexer.NULL -> {
                return new NullExpression(node);
            }

            case TSqlLexer.NOT -> {
                return new NotExpression(node);
            }

            case TSqlLexer.IS -> {
                return new IsExpression(node);
            }

            case TSqlLexer.LIKE ->  {
                return new LikeExpression(node);
            }
        }

        // Tokens with no case here, OR among them, get the inherited terminal handling.
        return super.visitTerminal(node);
    }
}
