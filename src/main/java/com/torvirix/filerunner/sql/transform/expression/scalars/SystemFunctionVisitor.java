/*
 * Converts each built-in system function form matched by the parser into a FunctionCall whose name
 * comes from the keyword token and whose arguments are visited sub-expressions. Every method
 * except the XML one casts the context's parent to Function_callContext to anchor the
 * FunctionCall, so these contexts must sit directly under a function_call rule or the cast throws.
 * Argument sub-trees go to fresh ExpressionVisitor instances, search conditions to
 * SearchConditionVisitor and ORDER BY clauses to OrderByClauseExpressionVisitor. Many methods keep
 * a null slot for an optional part the parser did not match, so each argument's index stays fixed.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.DataTypeExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.OrderByClauseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionVisitor;
import com.torvirix.filerunner.sql.transform.expression.StarExpression;
import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class SystemFunctionVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitBINARY_CHECKSUM(TSqlParser.BINARY_CHECKSUMContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.BINARY_CHECKSUM()));
        // 993 is the parser's token type for '*'
        List<TerminalNode> tokens = ctx.getTokens(TSqlLexer.STAR);
        if (tokens.size() > 0) {
            fc.setArgs(Arrays.asList(new Expression[]{new StarExpression(tokens.get(0).getSymbol())}));
        }
        return fc;
    }

    @Override
    public Expression visitCAST(TSqlParser.CASTContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.CAST()));
        if (ctx.expression() != null) {
            fc.setArgs(Arrays.asList((Expression) ctx.expression().accept(new ExpressionVisitor())));
        }
        return fc;
    }

    @Override
    public Expression visitCONVERT(TSqlParser.CONVERTContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(RootExpression.getValue(ctx.CONVERT())));

        List<Expression> args = new ArrayList<>();

        TSqlParser.ExpressionContext convertExpr = ctx.convert_expression;
        TSqlParser.ExpressionContext styleExpr = ctx.style;

        // The converted expression always takes index 0, as null when none was matched, so a
        // style, when present, is always at index 1 and the list has one or two entries.
        args.add(convertExpr != null ? (Expression)convertExpr.accept(new ExpressionVisitor()) : null);

        if (styleExpr != null) {
            args.add((Expression)styleExpr.accept(new ExpressionVisitor()));
        }

        fc.setArgs(args);

        return fc;
    }

    @Override
    public Expression visitCHECKSUM(TSqlParser.CHECKSUMContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.CHECKSUM().getText()));
        List<TerminalNode> tokens = ctx.getTokens(TSqlLexer.STAR);
        fc.setArgs(Arrays.asList(new Expression[]{new StarExpression(tokens.size() > 0 ? tokens.get(0).getSymbol() : null)}));
        return fc;
    }

    @Override
    public Expression visitCOALESCE(TSqlParser.COALESCEContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.COALESCE().getText()));
        // Arguments come from the same base-class expressionList helper that scalar function calls
        // use, so COALESCE keeps every listed argument in order.
        fc.setArgs(expressionList(ctx.expression_list()));
        return fc;
    }

    @Override
    public Expression visitCURRENT_TIMESTAMP(TSqlParser.CURRENT_TIMESTAMPContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.CURRENT_TIMESTAMP().getText()));
        // Marked niladic because CURRENT_TIMESTAMP is written without parentheses or arguments; no
        // argument list is set.
        fc.setNiladic(true);
        return fc;
    }

    @Override
    public Expression visitCURRENT_USER(TSqlParser.CURRENT_USERContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.CURRENT_USER().getText()));
        fc.setNiladic(true);
        return fc;
    }

    @Override
    public Expression visitSESSION_USER(TSqlParser.SESSION_USERContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.SESSION_USER().getText()));
        fc.setNiladic(true);
        return fc;
    }

    @Override
    public Expression visitSYSTEM_USER(TSqlParser.SYSTEM_USERContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.SYSTEM_USER().getText()));
        fc.setNiladic(true);
        return fc;
    }

    @Override
    public Expression visitUSER(TSqlParser.USERContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.USER().getText()));
        fc.setNiladic(true);
        return fc;
    }

    @Override
    public Expression visitDATEADD(TSqlParser.DATEADDContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.DATEADD().getText()));
        List<Expression> args = new ArrayList<>();
        args.add(ctx.datepart != null ? new TerminalExpression(ctx.datepart) : null);
        args.add(ctx.number != null ? (Expression)ctx.number.accept(new ExpressionVisitor()) : null);
        args.add(ctx.date != null ? (Expression)ctx.date.accept(new ExpressionVisitor()) : null);
        fc.setArgs(args);
        return fc;
    }

    @Override
    public Expression visitDATEDIFF(TSqlParser.DATEDIFFContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.DATEDIFF().getText()));
        List<Expression> args = new ArrayList<>();
        args.add(ctx.datepart != null ? new TerminalExpression(ctx.datepart) : null);
        args.add(ctx.date_first != null ? (Expression)ctx.date_first.accept(new ExpressionVisitor()) : null);
        args.add(ctx.date_second != null ? (Expression)ctx.date_second.accept(new ExpressionVisitor()) : null);
        fc.setArgs(args);
        return fc;
    }

    @Override
    public Expression visitDATENAME(TSqlParser.DATENAMEContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.DATENAME().getText()));
        List<Expression> args = new ArrayList<>();
        args.add(ctx.datepart != null ? new TerminalExpression(ctx.datepart) : null);
        args.add(ctx.date != null ? (Expression)ctx.date.accept(new ExpressionVisitor()) : null);
        fc.setArgs(args);
        return fc;
    }

    @Override
    public Expression visitDATEPART(TSqlParser.DATEPARTContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.DATEPART().getText()));
        List<Expression> args = new ArrayList<>();
        args.add(ctx.datepart != null ? new TerminalExpression(ctx.datepart) : null);
        args.add(ctx.date != null ? (Expression)ctx.date.accept(new ExpressionVisitor()) : null);
        fc.setArgs(args);
        return fc;
    }

    @Override
    public Expression visitIDENTITY(TSqlParser.IDENTITYContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.IDENTITY().getText()));
        List<Expression> args = new ArrayList<>();
        args.add(new DataTypeExpression(ctx.data_type()));

        Token seed = ctx.seed;
        Token increment = ctx.increment;

        args.add(seed != null ? new DecimalExpression(new TerminalNodeImpl(seed)) : null);
        args.add(increment != null ? new DecimalExpression(new TerminalNodeImpl(increment)) : null);

        fc.setArgs(args);
        return fc;
    }

    @Override
    public Expression visitNULLIF(TSqlParser.NULLIFContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.NULLIF().getText()));
        List<Expression> exps = new ArrayList<>();
        exps.add(ctx.left != null ? (Expression)ctx.left.accept(new ExpressionVisitor()) : null);
        exps.add(ctx.right != null ? (Expression)ctx.right.accept(new ExpressionVisitor()) : null);
        fc.setArgs(exps);
        return fc;
    }

    @Override
    public Expression visitISNULL(TSqlParser.ISNULLContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.ISNULL().getText()));
        List<Expression> exps = new ArrayList<>();
        exps.add(ctx.left != null ? (Expression)ctx.left.accept(new ExpressionVisitor()) : null);
        exps.add(ctx.right != null ? (Expression)ctx.right.accept(new ExpressionVisitor()) : null);
        fc.setArgs(exps);
        return fc;
    }

    @Override
    public Expression visitXML_DATA_TYPE_FUNC(TSqlParser.XML_DATA_TYPE_FUNCContext ctx) {
        return (Expression) ctx.xml_data_type_methods().accept(new XMLDataTypeMethodVisitor());
    }

    @Override
    public Expression visitIIF(TSqlParser.IIFContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.IIF().getText()));
        List<Expression> exps = new ArrayList<>();
        exps.add(ctx.cond != null ? (Expression)ctx.cond.accept(new SearchConditionVisitor()) : null);
        exps.add(ctx.left != null ? (Expression)ctx.left.accept(new ExpressionVisitor()) : null);
        exps.add(ctx.right != null ? (Expression)ctx.right.accept(new ExpressionVisitor()) : null);
        fc.setArgs(exps);
        return fc;
    }

    @Override
    public Expression visitSTRINGAGG(TSqlParser.STRINGAGGContext ctx) {
        FunctionCall fc = new FunctionCall((TSqlParser.Function_callContext)ctx.parent);
        fc.setName(new SQLName(ctx.STRING_AGG().getText()));
        List<Expression> exps = new ArrayList<>();
        exps.add(ctx.expr != null ? (Expression)ctx.expr.accept(new ExpressionVisitor()) : null);
        exps.add(ctx.separator != null ? (Expression)ctx.separator.accept(new ExpressionVisitor()) : null);

        TSqlParser.Order_by_clauseContext order_by_clause = ctx.order_by_clause();
        if (order_by_clause != null) {
            exps.add((Expression)order_by_clause.accept(new OrderByClauseExpressionVisitor()));
        }

        fc.setArgs(exps);
        return fc;
    }
}
