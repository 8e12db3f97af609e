/*
 * Turns a block statement into a holder of its sql_clauses children. Each child is visited by a
 * fresh SQLRuleVisitor, cast to Clause and kept in source order.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.transform.Clause;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.List;

public class Block extends BaseClauseHolder {
    public Block(TSqlParser.Block_statementContext context){
        super(context);

        List<TSqlParser.Sql_clausesContext> statements = context.sql_clauses();
        for (TSqlParser.Sql_clausesContext clause : statements){
            addClause((Clause)new SQLRuleVisitor().visit(clause));
        }
    }
}
