/*
 * Keeps a parse-tree node together with the clauses built from it, in the order they are added.
 * Subclasses and builders fill the list through addClause after construction.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.ClauseHolder;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class BaseClauseHolder implements ClauseHolder {

    /**
     * getClauses returns this list itself, so callers see and can change the live list.
     */
    protected List<Clause> clauses = new ArrayList<>();
    protected ParserRuleContext context;

    /**
     * Package-private, so only code in this package creates plain holders.
     */
    BaseClauseHolder(ParserRuleContext context){
        this.context = context;
    }

    @Override
    public void addClause(Clause clause){
        this.clauses.add(clause);
    }
    @Override
    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public ParserRuleContext getContext() {
        return context;
    }
}
