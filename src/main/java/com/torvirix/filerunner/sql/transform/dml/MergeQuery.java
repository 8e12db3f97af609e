/*
 * Builds a MERGE statement model fully in its constructor from the parse context. It reads the
 * alias, the USING sources and their ON condition, the WITH clause, the target object, OUTPUT
 * clauses, options and each WHEN branch. Output clauses receive this query as their owner. The
 * insert token, into token, column list, source and insert list context are not touched by the
 * constructor; only their setters assign them.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.Output;
import com.torvirix.filerunner.sql.transform.expression.OutputClause;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionVisitor;
import com.torvirix.filerunner.sql.transform.select.source.Alias;
import com.torvirix.filerunner.sql.transform.select.source.TableSources;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

public class MergeQuery extends RootExpression implements OutputClause {

    private final TSqlParser.Merge_statementContext fullContext;
    private WithCTE cte;
    private TerminalNode insertToken;
    private TerminalNode intoToken;
    /**
     * Set from the target object, or left null when the statement has none.
     */
    private BaseTarget target;
    private final List<SQLName> columnList = new ArrayList<>();
    private InsertSource source;
    private TSqlParser.Insert_column_listContext insertListContext;
    private final Alias alias;
    private TableSources from;
    /**
     * ON condition of the USING part; it is null when USING or its condition is absent.
     */
    private SearchConditionNot condition;
    private Options setOptions;
    /**
     * One WhenMatches per WHEN branch, in source order.
     */
    private final List<WhenMatches> matches = new ArrayList<>();
    private final TSqlParser.Merge_usingContext mergeUsing;
    private final List<Output> outputClauses = new ArrayList<>();

    public MergeQuery(TSqlParser.Merge_statementContext ctx) {
        this.fullContext = ctx;
        this.alias = ctx.as_table_alias() != null ? new Alias(ctx.as_table_alias()) : null;
        this.mergeUsing = ctx.merge_using();
        if (this.mergeUsing != null) {
            var cond = this.mergeUsing.search_condition();
            if (cond != null) {
                // The cast relies on SearchConditionVisitor returning a SearchConditionNot for a
                // search condition.
                this.condition = (SearchConditionNot) cond.accept(new SearchConditionVisitor());
            }
        }
        if (ctx.with_expression() != null) {
            this.setCte(new WithCTE(ctx.with_expression()));
        }
        this.setInsertTarget(ctx.ddl_object());
        // Null entries in the OUTPUT list are skipped.
        if (ctx.output_clause() != null && ctx.output_clause().size() > 0) {
            for (var cl : ctx.output_clause()) {
                if (cl != null) {
                    outputClauses.add(new Output(cl, this));
                }
            }
        }
        // Stored through setOptions into the setOptions field, which has no getter here.
        if (ctx.option_clause() != null) {
            this.setOptions(new Options(ctx.option_clause()));
        }
        if (this.mergeUsing != null) {
            var sources = this.mergeUsing.table_sources();
            if (sources != null) {
                this.setFrom(new TableSources(sources));
            }
        }
        // Null branch contexts are skipped; the others are wrapped in order.
        List<TSqlParser.When_matchesContext> whenmatch = ctx.when_matches();
        for (int i = 0; i < whenmatch.size(); i++) {
            var wm = whenmatch.get(i);
            if (wm != null) {
                matches.add(new WhenMatches(wm));
            }
        }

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
     * A null object leaves the current target unchanged.
     */
    public void setInsertTarget(TSqlParser.Ddl_objectContext insert_object) {
        if (insert_object != null) {
            this.target = new BaseTarget(insert_object);
        }
    }

    /**
     * The context is stored even when null. Only columns with an actual_id are added, and repeated
     * calls append.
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

    public void setOptions(Options options) {
        this.setOptions = options;
    }

    public InsertSource getSource() {
        return source;
    }

    public void setSource(InsertSource insertSource) {
        this.source = insertSource;
    }

    public BaseTarget getTarget() {
        return target;
    }

    public void setTarget(BaseTarget target) {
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

    public Alias getAlias() {
        return alias;
    }

    public void setFrom(TableSources tableSources) {
        this.from = tableSources;
    }

    public TableSources getFrom() {
        return from;
    }

    /**
     * The wildcard type keeps callers from adding elements, though they still see the live list.
     */
    public List<? extends WhenMatches> getMatches() {
        return matches;
    }

    public SearchConditionNot getCondition() {
        return condition;
    }

    public TSqlParser.Merge_usingContext getMergeUsing() {
        return mergeUsing;
    }

    @Override
    public List<Output> getOutputClauses() {
        return this.outputClauses;
    }
}
