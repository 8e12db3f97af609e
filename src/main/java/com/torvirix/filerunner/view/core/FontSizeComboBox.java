/*
 * Drop-down of font sizes backed by one fixed list shared by all instances: null first, then sizes
 * from 8 to 50 in uneven steps.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.view.results.graph.geo.NullComboRenderer;

import java.util.Arrays;
import java.util.List;

public class FontSizeComboBox extends WideDropDownComboBox {

	private static final List<Integer> SIZES = loadSizes();

	private static List<Integer> loadSizes() {
		// Arrays.asList gives a fixed-size list, so entries can be replaced but adding or removing
		// throws UnsupportedOperationException.
		return Arrays.asList(null, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 24, 26, 28, 30, 35, 40, 50);
	}

	public FontSizeComboBox() {
		setRenderer(new NullComboRenderer("(Standard size)"));
	}

	public static List<? extends Integer> getSizes() {
		return SIZES;
	}

}
