package com.torvirix.filerunner.sql.sqlserver.queryplan;

import java.io.Serializable;

/**
 * Value of a graph edge from an operator to the operator it feeds: the row count drawn on the
 * edge, and the operator (RelOp node) the rows come from.
 */
public class NodeEdge implements Serializable {

	private final String label;
	private final Node target;

	public NodeEdge(final String label, final Node target) {
		this.label = label;
		this.target = target;
	}

	public String getLabel() {
		return this.label;
	}

	/**
	 * The label, so the graph shows the row count wherever it renders the value itself.
	 */
	@Override
	public String toString() {
		return this.label;
	}
}
