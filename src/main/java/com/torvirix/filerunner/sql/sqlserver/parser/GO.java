/*
 * Wraps a GO statement, a GO batch statement or an execute-body batch in one clause type that
 * keeps only its parse context.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.siggemannen.sql.antler.TSqlParser;

public class GO extends SQLClause {
    public GO(TSqlParser.Go_statementContext context) {
        super(context);
    }
    public GO(TSqlParser.Go_batch_statementContext goBatch){
        super(goBatch);
    }
    public GO(TSqlParser.Execute_body_batchContext execBatch) {
        super(execBatch);
    }
}
