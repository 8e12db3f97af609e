/*
 * Builds three fixed color lists once when the class loads and shares them through public static
 * fields. The 20-step and 11-step lists run from dark blue through light cyan to pinks and dark
 * red. The 5-color list is black, blue, green, yellow and red.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ColorUtils {

	public static final List<Color> COLOR_PALETTE20 = createColors20();
	public static final List<Color> COLOR_PALETTE5 = createColors5();
	public static final List<Color> COLOR_PALETTE11 = createColors11();

	/**
	 * Ten blue-to-cyan steps followed by ten peach-to-dark-red steps, with no single middle color.
	 */
	private static List<Color> createColors20() {
		List<Color> cols = new ArrayList<>();
		cols.add(new Color(0, 66, 157));
		cols.add(new Color(16, 87, 165));
		cols.add(new Color(33, 107, 174));
		cols.add(new Color(49, 127, 182));
		cols.add(new Color(65, 147, 190));
		cols.add(new Color(81, 168, 198));
		cols.add(new Color(97, 188, 207));
		cols.add(new Color(114, 209, 215));
		cols.add(new Color(130, 230, 224));
		cols.add(new Color(147, 252, 233));
		cols.add(new Color(255, 228, 210));
		cols.add(new Color(255, 201, 197));
		cols.add(new Color(255, 173, 182));
		cols.add(new Color(255, 142, 166));
		cols.add(new Color(255, 107, 149));
		cols.add(new Color(255, 61, 125));
		cols.add(new Color(241, 0, 89));
		cols.add(new Color(209, 0, 79));
		cols.add(new Color(177, 0, 68));
		cols.add(new Color(147, 0, 58));
		return cols;
	}

	/**
	 * Takes every other entry of the 20-step list, indices 0 to 8 on the blue side and 11 to 19 on
	 * the red side. The pale yellow middle entry is the only color the two lists do not share.
	 */
	private static List<Color> createColors11() {
		List<Color> cols = new ArrayList<>();
		cols.add(new Color(0, 66, 157));
		cols.add(new Color(33, 107, 174));
		cols.add(new Color(65, 147, 190));
		cols.add(new Color(97, 188, 207));
		cols.add(new Color(130, 230, 224));
		cols.add(new Color(255, 255, 224));
		cols.add(new Color(255, 201, 197));
		cols.add(new Color(255, 142, 166));
		cols.add(new Color(255, 61, 125));
		cols.add(new Color(209, 0, 79));
		cols.add(new Color(147, 0, 58));
		return cols;
	}

	private static List<Color> createColors5() {
		List<Color> cols = new ArrayList<>();
		cols.add(Color.BLACK);
		cols.add(Color.BLUE);
		cols.add(Color.GREEN);
		cols.add(Color.YELLOW);
		cols.add(Color.RED);
		return cols;
	}
}
