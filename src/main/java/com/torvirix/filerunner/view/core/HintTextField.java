/*
 * Paints the hint over the field after its normal painting, in the look-and-feel's inactive text
 * colour or grey when that colour is missing.
 */
package com.torvirix.filerunner.view.core;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Text field that shows a grey hint while it holds no text.
 */
public class HintTextField extends JTextField {

	private String hint;

	public HintTextField() {
		this(null);
	}

	public HintTextField(final String hint) {
		this.hint = hint;
	}

	public void setHint(final String hint) {
		this.hint = hint;
		repaint();
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		// Nothing is drawn without a hint, or once the document holds any character, so the hint
		// disappears with the first typed letter.
		if (hint == null || hint.isEmpty() || getDocument().getLength() > 0) {
			return;
		}
		// Draws on a copy of the graphics so the rendering hint and colour set here don't carry
		// over to later painting; finally disposes the copy.
		final Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			final Color disabled = UIManager.getColor("TextField.inactiveForeground");
			g2.setColor(disabled != null ? disabled : Color.GRAY);
			g2.setFont(getFont());
			final Insets insets = getInsets();
			final FontMetrics fm = g2.getFontMetrics();
			// Vertically centred in the area inside the border, like the text itself.
			final int y = insets.top + (getHeight() - insets.top - insets.bottom - fm.getHeight()) / 2 + fm.getAscent();
			g2.drawString(hint, insets.left + 2, y);
		} finally {
			g2.dispose();
		}
	}
}
