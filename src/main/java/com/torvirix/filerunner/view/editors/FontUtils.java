package com.torvirix.filerunner.view.editors;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Font helpers for renderers.
 */
public final class FontUtils {

	private FontUtils() {
	}

	/**
	 * The label's font in italics, for cells that cannot be edited.
	 */
	public static Font getInactiveFont(final JLabel label) {
		final Font font = label.getFont();
		return font.deriveFont(font.getStyle() | Font.ITALIC);
	}
}
