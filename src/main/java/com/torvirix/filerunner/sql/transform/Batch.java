/*
 * Wraps one parsed batch as a statement container that keeps its parse node and a link to the
 * batch before it. Statements.addClause sets that link when two batches are added one after
 * another.
 */
package com.torvirix.filerunner.sql.transform;

import org.antlr.v4.runtime.ParserRuleContext;

public class Batch extends Statements {

    private final ParserRuleContext context;
    private Batch previousBatch;

    public Batch(ParserRuleContext context) {
        this.context = context;
    }

    @Override
    public ParserRuleContext getContext() {
        return context;
    }

    public void setPreviousBatch(Batch previousBatch) {
        this.previousBatch = previousBatch;
    }

    public Batch getPreviousBatch() {
        return previousBatch;
    }

    @Override
    public String toString() {
        return context.getText();
    }
}
