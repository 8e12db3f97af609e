/*
 * Aggregate functions offered for graphs, each with the display label returned through ILabel.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.core.ILabel;

public enum GraphFunction implements ILabel {
	COUNT("Count"), MIN("Min"), MAX("Max"), AVERAGE("Average");

	private String label;

	private GraphFunction(String label) {
		this.label = label;
	}

	@Override
	public String getLabel() {
		return label;
	}

}
