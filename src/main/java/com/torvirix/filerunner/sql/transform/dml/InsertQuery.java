/*
 * Holds a parsed INSERT statement whose parts are filled in after construction. The constructor
 * stores only the parse context, and InsertStatementVisitor then calls the setters in turn: WITH,
 * tokens, target, columns, OUTPUT, options and source. Fields that no setter reaches stay null,
 * and the two lists stay empty. Output clauses are built with this query as their owner, so they
 * can reach its other parts.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.Output;
import com.torvirix.filerunner.sql.transform.expression.OutputClause;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

public class InsertQuery extends RootExpression implements OutputClause {

    private final TSqlParser.Insert_statementContext fullContext;
    /**
     * Null unless setWith or setCte is called.
     */
    private WithCTE cte;
    private TerminalNode insertToken;
    private TerminalNode intoToken;
    /**
     * Null when neither a table object nor a rowset function was supplied.
     */
    private InsertTarget target;
    private final List<SQLName> columnList = new ArrayList<>();
    private InsertSource source;
    private TSqlParser.Insert_column_listContext insertListContext;
    private final List<Output> outputClauses = new ArrayList<>();

    public InsertQuery(TSqlParser.Insert_statementContext ctx) {
        this.fullContext = ctx;
    }

    @Override
    public ParserRuleContext getContext() {
        return fullContext;
    }

    public void setWith(TSqlParser.With_expressionContext with_expression) {
        this.cte = new WithCTE(with_expression);
    }

    public void setInsertToken(TerminalNode insert) {
        this.insertToken = insert;
    }

    public void setIntoToken(TerminalNode into) {
        this.intoToken = into;
    }

    /**
     * The table object takes precedence over the rowset function. When both are null, the current
     * target is left unchanged.
     */
    public void setInsertTarget(TSqlParser.Ddl_objectContext insert_object, TSqlParser.Rowset_function_limitedContext insert_rowset) {
        if (insert_object != null) {
            this.target = new InsertTarget(insert_object);
        } else if (insert_rowset != null) {
            this.target = new InsertTarget(insert_rowset);
        }
    }

    /**
     * The context is stored even when null. Only columns with an actual_id are added, named by its
     * text. The list is appended to, not cleared, so a second call adds duplicates.
     */
    public void setColumnList(TSqlParser.Insert_column_listContext insert_cols) {
        this.insertListContext = insert_cols;
        if (insert_cols != null && insert_cols.insert_cols != null) {
            for (var col : insert_cols.insert_cols.cols) {
                if (col.actual_id != null) {
                    this.columnList.add(new SQLName(col.actual_id.getText(), col));
                }
            }
        }
    }

    /**
     * Null entries are skipped. The list itself must be non-null, since the for-each dereferences
     * it; the visitor checks this before calling.
     */
    public void setOutputInto(List<TSqlParser.Output_clauseContext> list) {
        for (var cl : list) {
            if (cl != null) {
                outputClauses.add(new Output(cl, this));
            }
        }
    }

    public void setOptions(Options options) {

    }

    public InsertSource getSource() {
        return source;
    }

    public void setSource(InsertSource insertSource) {
        this.source = insertSource;
    }

    public InsertTarget getTarget() {
        return target;
    }

    public void setTarget(InsertTarget target) {
        this.target = target;
    }

    public TSqlParser.Insert_column_listContext getInsertListContext() {
        return insertListContext;
    }

    public void setInsertListContext(TSqlParser.Insert_column_listContext insertListContext) {
        this.insertListContext = insertListContext;
    }

    public List<SQLName> getColumnList() {
        return columnList;
    }

    public WithCTE getCte() {
        return cte;
    }

    public void setCte(WithCTE cte) {
        this.cte = cte;
    }

    public TerminalNode getInsertToken() {
        return insertToken;
    }

    @Override
    public List<Output> getOutputClauses() {
        return this.outputClauses;
    }
}
