/*
 * Models an IF statement as a holder. Its condition comes from SearchConditionVisitor, and its
 * clauses are an IfClause and, when present, an ElseClause. Each branch holder wraps that branch's
 * sql_clauses context and holds the single clause that SQLRuleVisitor builds from it.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionVisitor;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.ParserRuleContext;

public class If extends BaseClauseHolder {

    public If(TSqlParser.If_statementContext context){
        super(context);
        TSqlParser.Search_conditionContext cond = context.if_condition;
        // The condition stays null when there is none; the visitor result is cast to
        // SearchConditionNot.
        if(cond!=null)
            this.condition = (SearchConditionNot)cond.accept(new SearchConditionVisitor());

        if(context.if_clause != null) {
            this.ifClause = new IfClause(context.if_clause);
            // visitSql_clauses yields one clause for the whole branch, so each branch holder has
            // exactly one entry.
            this.ifClause.addClause(new SQLRuleVisitor().visitSql_clauses(context.if_clause));
            addClause(this.ifClause);
        }
        if(context.else_clause != null) {
            this.elseClause = new ElseClause(context.else_clause);
            this.elseClause.addClause(new SQLRuleVisitor().visitSql_clauses(context.else_clause));
            addClause(this.elseClause);
        }

    }

    private IfClause ifClause;
    private ElseClause elseClause;
    private SearchConditionNot condition;

    public SearchConditionNot getCondition(){
        return this.condition;
    }



    /**
     * An inner, non-static class, so each instance is tied to its enclosing If.
     */
    public class IfClause extends BaseClauseHolder {

        IfClause(ParserRuleContext context){
            super(context);
        }

    }


    public class ElseClause extends BaseClauseHolder {
        ElseClause(ParserRuleContext context){
            super(context);
        }
    }

}
