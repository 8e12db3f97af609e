/*
 * Choices for showing rows, either one by one or grouped by identifier, each with a display label.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.core.ILabel;

public enum RowDisplayType implements ILabel {
	ROWS("Standard"), GROUPED_BY_IDENTIFIER("Group by identifier");

	private String label;

	private RowDisplayType(String label) {
		this.label = label;
	}

	@Override
	public String getLabel() {
		return label;
	}

}
