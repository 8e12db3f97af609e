/*
 * Models one OUTPUT clause of a data-changing statement. The constructor reads the output columns,
 * the optional INTO target and the optional target column list from the parser context. It also
 * keeps a link back to the OutputClause passed in as the source. All parsing happens in the
 * constructor, and the getters only return what it stored.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.dml.BaseTarget;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.antlr.v4.runtime.tree.TerminalNode;

public class Output  extends BaseExpression {

    private final List<SelectColumn> selectColumnList = new ArrayList<>();
    private final TerminalNode outputToken;
    private final Optional<BaseTarget> target;
    private final TSqlParser.Column_name_listContext insertListContext;
    private final List<SQLName> outputColumnList = new ArrayList<>();
    private OutputClause sourceOfOutput;

    public Output(TSqlParser.Output_clauseContext ctx, OutputClause sourceOfOutput) {
        super(ctx);
        this.sourceOfOutput = sourceOfOutput;
        outputToken = ctx.OUTPUT();
        List<TSqlParser.Output_dml_list_elemContext> elements = ctx.output_value;
        for (TSqlParser.Output_dml_list_elemContext element : elements) {
            // Null entries in the value list are skipped rather than turned into columns.
            if (element == null)
                continue;
            selectColumnList.add(new SelectColumn(element));
        }

        var into = ctx.INTO();
        var insertObject = ctx.ddl_object();
        // A target is recorded only when both the INTO keyword and the target object are present;
        // otherwise it is an empty Optional, never null.
        if (into != null && insertObject != null) {
            target = Optional.of(new BaseTarget(insertObject));
        } else {
            target = Optional.empty();
        }

        insertListContext = ctx.column_name_list();
        // The column list is optional; without it, or without any labelled columns,
        // getInsertColumnList returns an empty list.
        if (insertListContext != null && insertListContext.col != null) {
            for (TSqlParser.IdContext col : insertListContext.col) {
                if (col == null)
                    continue;
                outputColumnList.add(new SQLName(col));
            }
        }

    }

    public OutputClause getSourceOfOutput() {
        return sourceOfOutput;
    }

    public TerminalNode getOutputToken() {
        return outputToken;
    }

    public Optional<BaseTarget> getTarget() {
        return target;
    }

    public List<SelectColumn> getSelectColumnList() {
        return selectColumnList;
    }

    /**
     * Returns the column names that follow the INTO target, in source order, with null entries
     * left out.
     */
    public List<SQLName> getInsertColumnList() {
        return outputColumnList;
    }
}
