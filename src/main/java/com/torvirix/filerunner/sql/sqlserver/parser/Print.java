/*
 * Models a PRINT as an expression clause. The printed expression, if any, is built by
 * ExpressionVisitor and also added to the inherited expressions list. A Print can be built from
 * the whole statement or from a bare expression context.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.ParserRuleContext;

public class Print extends BaseExpression implements Clause {

    private final Expression expression;
    private final ParserRuleContext context;

    public Print(TSqlParser.Print_statementContext statement) {
        super(statement);
        this.context = statement;
        // A PRINT with no expression leaves expression null and the expressions list untouched.
        if(statement.expression() != null) {
            expression = (Expression) new ExpressionVisitor().visit(statement.expression());
            expressions.add(expression);
        }
        else
            expression = null;
    }

    public Print(TSqlParser.ExpressionContext exprContext){
        super(exprContext);
        this.context = exprContext;
        // Tests the field that was just assigned, so a null exprContext skips the visitor and
        // leaves expression null.
        if(context != null) {
            expression = (Expression) new ExpressionVisitor().visit(context);
            expressions.add(expression);
        }
        else
            expression = null;
    }



    public Expression getExpression(){
        return expression;
    }

    @Override
    public ParserRuleContext getContext() {
        return context;
    }



}
