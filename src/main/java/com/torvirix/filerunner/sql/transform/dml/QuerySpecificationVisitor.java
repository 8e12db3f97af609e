/*
 * Visits a query specification and copies its keyword tokens and clause subtrees onto a new
 * SelectQuery through setters; the SelectQuery handles its own interpretation. defaultResult
 * supplies an empty SelectQuery built with a null context.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.Collections;

import org.antlr.v4.runtime.tree.TerminalNode;

public class QuerySpecificationVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitQuery_specification(TSqlParser.Query_specificationContext ctx) {
        SelectQuery s = new SelectQuery(ctx);
        // A keyword's symbol is passed only when the keyword is present, so its setter is never
        // called with null here.
        TerminalNode select = ctx.SELECT();
        if (select != null) {
            s.setSelectToken(select.getSymbol());
        }
        TerminalNode into = ctx.INTO();
        if (into != null) {
            s.setIntoToken(into.getSymbol());
        }
        TerminalNode fromToken = ctx.FROM();
        if (fromToken != null) {
            s.setFromToken(fromToken.getSymbol());
        }
        TerminalNode whereToken = ctx.WHERE();
        if (whereToken != null) {
            s.setWhereToken(whereToken.getSymbol());
        }
        TerminalNode groupToken = ctx.GROUP();
        if (groupToken != null) {
            s.setGroupToken(groupToken.getSymbol());
        }
        TerminalNode havingToken = ctx.HAVING();
        if (havingToken != null) {
            s.setHavingToken(havingToken.getSymbol());
        }

        // 2 and 50 are the parser's token types for ALL and DISTINCT
        s.setAll(ctx.allOrDistinct != null && ctx.allOrDistinct.getType() == TSqlLexer.ALL);
        // The qualifier token type is compared with lexer constants. With no qualifier, both flags
        // are false, and at most one can be true.
        s.setDistinct(ctx.allOrDistinct != null && ctx.allOrDistinct.getType() == TSqlLexer.DISTINCT);
        s.setTop(ctx.top);
        // Without a column list, both columns and assignments receive the shared empty list
        // instead of null.
        s.setColumns(ctx.columns != null ? ctx.columns.selectElement : Collections.EMPTY_LIST);
        s.setAssignments(ctx.columns != null ? ctx.columns.assignElement : Collections.EMPTY_LIST);
        s.setInto(ctx.into);
        s.setFrom(ctx.from);
        s.setWhere(ctx.where);
        // setGroupByAll is called only when the ALL marker is present; the group-by items are
        // passed either way.
        if (ctx.groupByAll != null) {
            s.setGroupByAll();
        }
        s.setGroupByItems(ctx.groupBys);
        s.setHaving(ctx.having);

        return s;
    }

    @Override
    protected Expression defaultResult() {
        // The cast to Query_expressionContext picks the constructor overload, which here receives
        // null.
        return new SelectQuery((TSqlParser.Query_expressionContext) null);
    }
}
