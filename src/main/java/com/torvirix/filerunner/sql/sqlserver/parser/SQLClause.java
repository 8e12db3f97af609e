/*
 * A minimal clause that only records its parse context; GO extends it without adding anything.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.transform.Clause;

import org.antlr.v4.runtime.ParserRuleContext;

public class SQLClause implements Clause {

    private final ParserRuleContext context;

    public SQLClause(ParserRuleContext context) {
        this.context = context;
    }

    @Override
    public ParserRuleContext getContext() {
        return context;
    }
}
