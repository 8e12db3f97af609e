/*
 * Model of a DELETE statement, built with its parse context and then filled in setter by setter by
 * DeleteStatementVisitor. It holds the optional CTE, the DELETE token, target, OPTION settings,
 * WHERE condition, FROM sources and OUTPUT clauses. Each OUTPUT parse node is wrapped in an Output
 * that receives this query, whose list it reaches through OutputClause.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.Output;
import com.torvirix.filerunner.sql.transform.expression.OutputClause;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionVisitor;
import com.torvirix.filerunner.sql.transform.select.source.TableSources;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

public class DeleteQuery extends RootExpression implements OutputClause {

    private final TSqlParser.Delete_statementContext context;
    private WithCTE cte;
    private TerminalNode deleteToken;
    private DeleteTarget deleteTarget;
    private Options setOptions;
    /**
     * Raw OUTPUT parse nodes as given, kept alongside the converted outputClauses list.
     */
    private List<TSqlParser.Output_clauseContext> output_clauseContext;
    private TableSources from;
    private SearchConditionNot where;

    /**
     * Starts empty and only grows; setOutputInto appends, so calling it twice keeps both sets.
     */
    private final List<Output> outputClauses = new ArrayList<>();

    public DeleteQuery(TSqlParser.Delete_statementContext context) {
        this.context = context;
    }

    @Override
    public ParserRuleContext getContext() {
        return context;
    }

    public WithCTE getCte() {
        return cte;
    }

    public void setCte(WithCTE cte) {
        this.cte = cte;
    }

    public TerminalNode getDeleteToken() {
        return deleteToken;
    }

    public void setDeleteToken(TerminalNode deleteToken) {
        this.deleteToken = deleteToken;
    }

    /**
     * Picks the target from whichever grammar alternative is present, checking ddl_object, then
     * table alias, then rowset function. When all three are null the existing target is kept.
     */
    public void setDeleteTarget(
            TSqlParser.Ddl_objectContext ddl_object,
            TSqlParser.Table_aliasContext table_alias,
            TSqlParser.Rowset_function_limitedContext rowset_function_limited) {
        if (ddl_object != null) {
            deleteTarget = new DeleteTarget(ddl_object);
        }
        else if (table_alias != null) {
            deleteTarget = new DeleteTarget(table_alias);
        }
        else if (rowset_function_limited != null) {
            deleteTarget = new DeleteTarget(rowset_function_limited);
        }
    }

    public void setWhere(TSqlParser.Search_conditionContext where) {
        if (where != null) {
            // A null condition leaves the previous WHERE untouched. A visitor result that is not a
            // SearchConditionNot makes this cast throw ClassCastException.
            this.where = (SearchConditionNot) where.accept(new SearchConditionVisitor());
        }
    }

    public SearchConditionNot getWhere() {
        return where;
    }

    public void setOptions(Options options) {
        this.setOptions = options;
    }

    public void setOutputInto(List<TSqlParser.Output_clauseContext> output_clauseContext) {
        this.output_clauseContext = output_clauseContext;

        // A null list is recorded as null and adds nothing; null entries inside the list are
        // skipped.
        if (output_clauseContext != null) {
            for (TSqlParser.Output_clauseContext ox : output_clauseContext) {
                if (ox != null) {
                    this.outputClauses.add(new Output(ox, this));
                }
            }
        }
    }

    public void setFrom(TableSources tableSources) {
        this.from = tableSources;
    }

    public TableSources getFrom() {
        return from;
    }

    public DeleteTarget getDeleteTarget() {
        return deleteTarget;
    }

    /**
     * Takes a ready-made target, replacing any value set from parse nodes.
     */
    public void setDeleteTarget(DeleteTarget deleteTarget) {
        this.deleteTarget = deleteTarget;
    }

    public List<TSqlParser.Output_clauseContext> getOutput_clausesContext() {
        return output_clauseContext;
    }

    @Override
    public List<Output> getOutputClauses() {
        return outputClauses;
    }
}
