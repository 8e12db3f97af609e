/*
 * Drop-down of font family choices: installed family names are read once, when the class loads,
 * with a null entry placed first, and every instance shares that list.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.view.results.graph.geo.FontComboRenderer;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FontComboBox extends WideDropDownComboBox {

	private static final List<String> FONTS = loadFonts();

	public FontComboBox() {

		setRenderer(new FontComboRenderer("(Standard font)"));
	}

	private static List<String> loadFonts() {
		final List<String> fonts = new ArrayList<>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAvailableFontFamilyNames()));
		fonts.add(0, null);
		return fonts;
	}

	/**
	 * Returns the same shared, modifiable list object on every call.
	 */
	public List<? extends String> getFonts() {
		return FONTS;
	}
}
