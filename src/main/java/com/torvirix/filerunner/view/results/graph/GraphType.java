/*
 * Chart kinds offered in the graph view, each with the display label and icon file name returned
 * through ILabel and IIcon.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;

public enum GraphType implements ILabel, IIcon {
	/**
	 * STACKEDAREA reuses the AREA icon file.
	 */
	POINTS("Points", "dots.png"), LINE("Line", "line.png"), BAR("Bar", "bar.png"), AREA("Area", "area.png"), STACKEDAREA("Stacked Area", "area.png"), STACKED("Stacked", "stacked.png"), RING("Ring",
			"ring.png"), PIE("Pie", "pie.png"),
	GEOMETRYV2("World map", "map.png");

	private final String type;
	private final String icon;

	private GraphType(String type, String icon) {
		this.type = type;
		this.icon = icon;
	}

	@Override
	public String getLabel() {
		return type;
	}

	@Override
	public String getIcon() {
		return icon;
	}
}
