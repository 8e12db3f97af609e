/*
 * Top-level statement container for a whole parsed file, holding the root parse context. Its text
 * form is just the list of child clauses.
 */
package com.torvirix.filerunner.sql.transform;

import org.antlr.v4.runtime.ParserRuleContext;

public class SQLFile extends Statements {

    private final ParserRuleContext context;

    public SQLFile(ParserRuleContext pt) {
        context = pt;
    }

    @Override
    public String toString() {
        return clauses.toString();
    }

    @Override
    public ParserRuleContext getContext() {
        return context;
    }
}
