/*
 * Models CREATE VIEW: each constructor reads the view name, the optional explicit column list and
 * the defining SELECT, which SelectStatementVisitor converts into a SelectQuery. The first
 * constructor unwraps the labelled CREATE_VIEW_DEFINITION node and otherwise does the same work as
 * the second. In both cases getContext returns the inner create_view node.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.dml.SelectQuery;
import com.torvirix.filerunner.sql.transform.dml.SelectStatementVisitor;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class View implements Clause {
	private final TSqlParser.Create_viewContext createView;

	public View(TSqlParser.CREATE_VIEW_DEFINITIONContext view) {
		this.createView = view.create_view();
		this.name = new SQLName(createView.simple_name());
		TSqlParser.Column_name_listContext colList = createView.column_name_list();
		// Without a column list cols stays empty; with (a, b) it holds two names in that order.
		if (colList != null) {
			for (TSqlParser.IdContext c : colList.col) {
				cols.add(new SQLName(c));
			}
		}
		TSqlParser.Select_statement_standaloneContext select_statement_standalone = createView.select_statement_standalone();
		// query stays null when the view has no standalone SELECT, so getQuery can return null.
		if (select_statement_standalone != null) {
			this.query = (SelectQuery) (new SelectStatementVisitor()).visitSelect_statement_standalone(select_statement_standalone);
		}
	}

	/**
	 * Takes a create_view node directly, without the labelled wrapper; its body repeats the first
	 * constructor, so a change to one must be made in both.
	 */
	public View(TSqlParser.Create_viewContext createView) {
		this.createView = createView;
		this.name = new SQLName(createView.simple_name());
		TSqlParser.Column_name_listContext colList = createView.column_name_list();
		if (colList != null) {
			for (TSqlParser.IdContext c : colList.col) {
				cols.add(new SQLName(c));
			}
		}
		TSqlParser.Select_statement_standaloneContext select_statement_standalone = createView.select_statement_standalone();
		if (select_statement_standalone != null) {
			this.query = (SelectQuery) (new SelectStatementVisitor()).visitSelect_statement_standalone(select_statement_standalone);
		}
	}

	SQLName name;
	List<SQLName> cols = new ArrayList<>();
	private SelectQuery query;

	@Override
	public ParserRuleContext getContext() {
		return createView;
	}

	public SelectQuery getQuery() {
		return this.query;
	}
	public SQLName getName() {
		return name;
	}
}
