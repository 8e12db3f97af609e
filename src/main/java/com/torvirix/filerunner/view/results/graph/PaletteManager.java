/*
 * Builds ColorPalette objects that map a number to a colour by linear interpolation. A single
 * Range covers 0 to range with two colours; MultiPalette splits that span into equal consecutive
 * Ranges, one for each pair of neighbouring colours. Null or out-of-span values get the default
 * colour, which is null in the overloads that take none. Each Range caches the Color objects it
 * has produced.
 */
package com.torvirix.filerunner.view.results.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaletteManager {
	public static ColorPalette create(int range, Color from, Color to) {
		// Uses no default colour and an alpha of 50 out of 255.
		return create(range, from, to, null, 50);
	}

	public static ColorPalette create(int range, Color from, Color to, Color defaultColor, int opacity) {
		// Range is an inner class, so it has to be created through a PaletteManager instance.
		return new Palette(new PaletteManager().new Range(0d, range * 1d, from, to, defaultColor, opacity));
	}

	public static ColorPalette create(int range, List<Color> colors, Color defaultColor, int opacity) {
		return new MultiPalette(range, colors, defaultColor, opacity);
	}

	public static ColorPalette create(int range) {
		// Red at 0 shading to green at range.
		return create(range, Color.RED, Color.GREEN);
	}

	static class MultiPalette implements ColorPalette {

		private final List<Range> ranges = new ArrayList<>();
		private final Color defaultColor;
		private final int split;

		MultiPalette(int range, List<Color> colors, Color defaultColor, int opacity) {
			this.defaultColor = defaultColor;
			// Needs at least two colors. Example: range 100 with 3 colors gives split 50 and
			// ranges [0,50] and [50,100].
			this.split = (int) Math.ceil((double) range / (colors.size() - 1));
			double prev = 0d;

			Color c = colors.get(0);
			for (int i = 1; i < colors.size(); i++) {
				Color c2 = colors.get(i);
				ranges.add(new PaletteManager().new Range(prev, prev + split, c, c2, defaultColor, opacity));
				c = c2;
				prev += split;
			}
		}

		@Override
		public Color getColor(Double value) {
			if (value == null) {
				return defaultColor;
			}
			int rangeIndex = getIndex(value);

			return ranges.get(rangeIndex).interpolate(value);
		}

		/**
		 * Example: with split 50 and two ranges, 75 gives floor(1.5) = 1, the second range. 120
		 * gives 2, which is clamped to the last range; its interpolate then returns the default
		 * colour because 120 > 100. Negative values clamp to 0 and also get the default.
		 */
		private int getIndex(Double value) {
			int split = (int) Math.floor(value / this.split);

			if (split < 0) {
				return 0;
			}
			if (split >= ranges.size()) {
				return ranges.size() - 1;
			}

			return split;
		}
	}

	static class Palette implements ColorPalette {
		private final Range range;

		Palette(Range r) {
			this.range = r;
		}

		@Override
		public Color getColor(Double value) {
			return range.interpolate(value);
		}
	}

	public class Range {
		Double from;
		Double to;
		Color fromColor;
		Color toColor;
		private final Map<Integer, Color> COLOR_CACHE = new HashMap<>();
		private final Color defaultColor;
		private final int opacity;

		Range(Double from, Double to, Color from_color, Color to_color, Color defaultColor, int opacity) {
			this.from = from;
			this.to = to;
			this.fromColor = from_color;
			this.toColor = to_color;
			this.defaultColor = defaultColor;
			this.opacity = opacity;
		}

		Color interpolate(Double value) {
			// Both bounds are inclusive; a missing end colour also gives the default.
			if (fromColor == null || toColor == null || value == null || value < from || value > to) {
				return defaultColor;
			}

			return gradientColor(value, from, to, fromColor, toColor);
		}

		/**
		 * Example: red to green over 0..100 at 25 gives p = 0.25, red (int)(255*0.75) = 191, green
		 * (int)(255*0.25) = 63 and blue 0, since the cast truncates.
		 */
		private Color gradientColor(Double x, Double min_x, Double max_x, Color low, Color high) {

			Double range = max_x - min_x;
			Double p = (x - min_x) / range;

			int r = getColor(low.getRed(), high.getRed(), p);
			int g = getColor(low.getGreen(), high.getGreen(), p);
			int b = getColor(low.getBlue(), high.getBlue(), p);

			// Each channel is 0..255, so the key is unique per r, g, b; opacity is fixed per Range
			// and needs no place in the key. Example: (191, 63, 0) gives key 63191.
			return COLOR_CACHE.computeIfAbsent(r + g * 1000 + b * 1_000_000, z -> new Color(r, g, b, opacity));
		}

		private int getColor(int colorFrom, int colorTo, Double p) {
			return (int) (colorTo * p + colorFrom * (1.0 - p));
		}
	}
}
