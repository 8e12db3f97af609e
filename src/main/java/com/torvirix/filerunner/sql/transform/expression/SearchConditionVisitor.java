/*
 * Builds expression trees for search conditions. visitSearch_condition temporarily installs a
 * nested visitor in current, which starts each rule with a SearchConditionNot, turns NOT tokens
 * into NotExpression and hands predicates to PredicateVisitor. The outer visitor maps AND/OR
 * tokens to logical-operator expressions and defaults to SearchConditionExpression.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

public class SearchConditionVisitor extends BaseExpressionVisitor {
    @Override
    public Expression visitSearch_condition(TSqlParser.Search_conditionContext ctx) {
        // In this nested visitor the visitTerminal super call goes to BaseExpressionVisitor, not
        // to the outer AND/OR mapping.
        current = new BaseExpressionVisitor() {
            @Override
            protected Expression defaultResult() {
                return new SearchConditionNot();
            }

            @Override
            public Expression visitPredicate(TSqlParser.PredicateContext ctx) {
                // Each predicate is parsed by its own PredicateVisitor through visitAndReturn,
                // with this nested visitor passed as the third argument.
                return visitAndReturn(new PredicateVisitor(), v -> (Expression) v.visitPredicate(ctx), this);
            }

            @Override
            public Expression visitTerminal(TerminalNode node) {
                if(node.getSymbol().getType() == TSqlLexer.NOT) {
                    return new NotExpression(node);
                }

                return super.visitTerminal(node);
            }
        };

        Expression e = (Expression) current.visitSearch_condition(ctx);
        // Cleared after the walk so that the nested visitor does not stay installed for later
        // visits.
        current = null;
        return e;
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        // Only AND and OR get their own types here; every other token goes to the base visitor.
        switch(node.getSymbol().getType()) {
            case TSqlLexer.AND:
                return new LogicalAndExpression(node);
            case TSqlLexer.OR:
                return new LogicalOrExpression(node);
            default:
                return super.visitTerminal(node);
        }
    }

    @Override
    protected Expression defaultResult() {
        return new SearchConditionExpression();
    }
}
