/*
 * Collects the parts of an UPDATE statement: target, SET assignments, WITH, OUTPUT clauses,
 * OPTION, FROM and WHERE. The constructor turns each update element into a Set, and the other
 * parts arrive through setters, as UpdateStatementVisitor does. As an OutputClause it exposes
 * outputClauses, and each Output is built with a reference back to this query.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.Output;
import com.torvirix.filerunner.sql.transform.expression.OutputClause;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionVisitor;
import com.torvirix.filerunner.sql.transform.select.source.TableSources;
import com.torvirix.filerunner.sql.transform.set.Set;
import com.siggemannen.sql.antler.TSqlParser.*;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

public class UpdateQuery extends RootExpression implements OutputClause {

	private final Update_statementContext context;
	private WithCTE cte;
	private TerminalNode updateToken;
	private UpdateTarget updateTarget;
	private Options setOptions;
	private final List<Output> outputClauses = new ArrayList<>();
	private TableSources from;
	private SearchConditionNot where;

	/**
	 * Filled once in the constructor, one Set per update element in source order.
	 */
	private final List<Set> setExpressions = new ArrayList<>();

	public UpdateQuery(Update_statementContext context) {
		this.context = context;
		// Guarded because update_element may be null, in which case the list stays empty.
		if (context.update_element != null) {
			for (Update_elemContext u : context.update_element) {
				setExpressions.add(new Set(u));
			}
		}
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

	public TerminalNode getUpdateToken() {
		return updateToken;
	}

	public void setUpdateToken(TerminalNode updateToken) {
		this.updateToken = updateToken;
	}

	/**
	 * ddl_object wins when both are given. If both are null, the current target is kept.
	 */
	public void setUpdateTarget(Ddl_objectContext ddl_object, Rowset_function_limitedContext rowset_function_limited) {
		if (ddl_object != null) {
			this.updateTarget = new UpdateTarget(ddl_object);
		} else if (rowset_function_limited != null) {
			this.updateTarget = new UpdateTarget(rowset_function_limited);
		}
	}

	public void setOptions(Options options) {
		this.setOptions = options;

	}

	/**
	 * Appends, skipping null entries. The list itself must be non-null.
	 */
	public void setOutputInto(List<Output_clauseContext> list) {
		for (Output_clauseContext cl : list) {
			if (cl != null) {
				outputClauses.add(new Output(cl, this));
			}
		}
	}

	public void setFrom(TableSources tableSources) {
		this.from = tableSources;
	}

	public TableSources getFrom() {
		return from;
	}

	public UpdateTarget getUpdateTarget() {
		return updateTarget;
	}

	/**
	 * Replaces the target directly, null included, unlike the context-based overload.
	 */
	public void setUpdateTarget(UpdateTarget updateTarget) {
		this.updateTarget = updateTarget;
	}

	/**
	 * The visitor result is cast to SearchConditionNot, and a null argument keeps the current
	 * condition.
	 */
	public void setWhere(Search_conditionContext where) {
		if (where != null) {
			this.where = (SearchConditionNot) where.accept(new SearchConditionVisitor());
		}
	}

	public List<Set> getSetExpressions() {
		return setExpressions;
	}

	public SearchConditionNot getWhere() {
		return where;
	}

	@Override
	public List<Output> getOutputClauses() {
		return outputClauses;
	}

}
