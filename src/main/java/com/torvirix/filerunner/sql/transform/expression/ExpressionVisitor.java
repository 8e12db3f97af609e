/*
 * Turns a T-SQL expression parse tree into Expression objects. Each grammar alternative it
 * overrides either builds a node straight from the parser context or hands the subtree to a
 * narrower visitor, such as those for brackets, OVER clauses, unary and primitive values,
 * comparisons, assignments, and scalar and built-in functions. Bare tokens go through
 * visitTerminal, which maps collation, identifier and arithmetic tokens to wrapper types unless a
 * delegate is held in current. Anything not overridden falls back to BaseExpressionVisitor, and
 * ANTLR's child visiting starts from the FullExpression returned by defaultResult.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.expression.scalars.CollateExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.PrimitiveExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.ScalarFunctionVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.SystemFunctionVisitor;
import com.torvirix.filerunner.sql.transform.expression.scalars.aggregate.AggregateFunction;
import com.torvirix.filerunner.sql.transform.expression.windows.OverClauseVisitor;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ExpressionVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitBracket_expression(TSqlParser.Bracket_expressionContext ctx) {
        return visitAndReturn2(new BracketExpressionVisitor(), ctx);
    }

    @Override
    public Expression visitOver_clause(TSqlParser.Over_clauseContext ctx) {
        return visitAndReturn2(new OverClauseVisitor(), ctx);
    }

    @Override
    public Expression visitFull_column_name(TSqlParser.Full_column_nameContext ctx) {
        // Builds the column node straight from the context and returns without visiting its
        // children, so the name's tokens never reach visitTerminal.
        return new ColumnNameExpression(ctx);
    }

    @Override
    public Expression visitCASE1(TSqlParser.CASE1Context ctx) {
        // Both CASE alternatives build a CaseWhenExpression, each from its own context type.
        return new CaseWhenExpression(ctx);
    }

    @Override
    public Expression visitCASE2(TSqlParser.CASE2Context ctx) {
        return new CaseWhenExpression(ctx);
    }

    @Override
    public Expression visitUnary_operator_expression(TSqlParser.Unary_operator_expressionContext ctx) {
        return visitAndReturn2(new UnaryOperationExpressionVisitor(), ctx);
    }

    @Override
    public Expression visitPrimitive_expression(TSqlParser.Primitive_expressionContext ctx) {
        return visitAndReturn2(new PrimitiveExpressionVisitor(), ctx);
    }

    @Override
    public Expression visitComparison_operator(TSqlParser.Comparison_operatorContext ctx) {
        return visitAndReturn2(new ComparisonOperationVisitor(), ctx);
    }

    @Override
    public Expression visitAssignment_operator(TSqlParser.Assignment_operatorContext ctx) {
        return visitAndReturn2(new AssignmentOperationVisitor(), ctx);
    }

    @Override
    public Expression visitSCALAR_FUNCTION(TSqlParser.SCALAR_FUNCTIONContext ctx) {
        // Lets the node dispatch itself into a fresh ScalarFunctionVisitor through accept, so that
        // visitor's override for this alternative produces the result; built-in functions below
        // follow the same pattern.
        return ctx.accept(new ScalarFunctionVisitor());
    }

    @Override
    public Expression visitRANKING_WINDOWED_FUNC(TSqlParser.RANKING_WINDOWED_FUNCContext ctx) {
        // Defers to the inherited handling, so ranking functions get no dedicated node here,
        // unlike aggregate windowed functions.
        return super.visitRANKING_WINDOWED_FUNC(ctx);
    }

    @Override
    public Expression visitAGGREGATE_WINDOWED_FUNC(TSqlParser.AGGREGATE_WINDOWED_FUNCContext ctx) {
        // Passes only the inner aggregate_windowed_function child, not the wrapping alternative,
        // to the AggregateFunction constructor.
        return new AggregateFunction(ctx.aggregate_windowed_function());
    }

    @Override
    public Expression visitANALYTIC_WINDOWED_FUNC(TSqlParser.ANALYTIC_WINDOWED_FUNCContext ctx) {
        return super.visitANALYTIC_WINDOWED_FUNC(ctx);
    }

    @Override
    public Expression visitBUILT_IN_FUNC(TSqlParser.BUILT_IN_FUNCContext ctx) {
        return ctx.accept(new SystemFunctionVisitor());
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        // While a delegate visitor is held in current, every terminal is routed to it instead of
        // being classified here.
        if (current != null)
            return current.visitTerminal(node);
        // token type codes of the TSql lexer
        switch (node.getSymbol().getType()) {
            case TSqlLexer.COLLATE:
                return new CollateExpression(node);
            case TSqlLexer.ID:
                return new IDExpression(node);
            // Concatenation, additive and bitwise tokens all become the same
            // ArithmeticOperatorExpression type.
            case TSqlLexer.DOUBLE_BAR:
            case TSqlLexer.PLUS:
            case TSqlLexer.MINUS:
            case TSqlLexer.BIT_OR:
            case TSqlLexer.BIT_AND:
            case TSqlLexer.BIT_XOR:
                return new ArithmeticOperatorExpression(node);
            // Multiplicative tokens produce the same type as the group above, so this switch makes
            // no precedence distinction between the two groups.
            case TSqlLexer.STAR:
            case TSqlLexer.DIVIDE:
            case TSqlLexer.MODULE:
                return new ArithmeticOperatorExpression(node);
            default:
                return super.visitTerminal(node);
        }
    }

    @Override
    protected Expression defaultResult() {
        // Returns a new FullExpression on each call, so folding state built up for one expression
        // node is never shared with another.
        return new FullExpression();
    }
}
