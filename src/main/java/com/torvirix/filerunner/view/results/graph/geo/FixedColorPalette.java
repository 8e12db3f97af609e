/*
 * Picks a color by using the integer part of the value as an index into a fixed list. It falls
 * back to the default color when there is no list, the value is null or the index lies outside the
 * list.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.results.graph.ColorPalette;

import java.awt.Color;
import java.util.List;

public class FixedColorPalette implements ColorPalette {

	private final List<Color> colors;
	private final Color defaultColor;

	public FixedColorPalette(List<Color> colors, Color defaultColor) {
		this.colors = colors;
		this.defaultColor = defaultColor;
	}

	public FixedColorPalette(Color defaultColor) {
		this.colors = null;
		this.defaultColor = defaultColor;
	}

	@Override
	public Color getColor(Double value) {
		if (colors == null || value == null)
			return defaultColor;

		// intValue truncates toward zero, so 2.9 gives index 2 and -0.5 gives index 0.
		int index = value.intValue();
		if (index < 0 || index >= colors.size())
			return defaultColor;
		else
			return colors.get(index);
	}
}
