package com.torvirix.filerunner.view.results;

import com.torvirix.filerunner.sql.sqlserver.queryplan.QueryPlanGraph;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Holds one query plan. Its graph may be null, and MultiResultPane closes it when plans are
 * cleared.
 */
public class QueryPlanPanel extends JPanel {

	private QueryPlanGraph graph;

	/**
	 * Creates a new query plan panel.
	 */
	public QueryPlanPanel() {
		initComponents();
	}

	public QueryPlanGraph getGraph() {
		return graph;
	}

	public void setGraph(QueryPlanGraph graph) {
		this.graph = graph;
	}

	/**
	 * Initializes the layout of the panel.
	 */
	private void initComponents() {

		setLayout(new BorderLayout());
	}
}
