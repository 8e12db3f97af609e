/*
 * Clipboard payload that carries a text selection as both plain text and HTML, and adds its own
 * data flavor so a receiver can recognise a column-mode selection.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.datatransfer.DataFlavor;

import org.jdesktop.swingx.plaf.basic.core.BasicTransferable;

public class ColumnSelectedText extends BasicTransferable{
	public ColumnSelectedText(final String plainData, final String htmlData) {
		super(plainData, htmlData);
	}

	@Override
	protected DataFlavor[] getRicherFlavors() {
		// The flavor's representation class is this class, so a paste handler can test for it
		// separately from the plain and HTML flavors.
		final DataFlavor[] ret = { new DataFlavor(ColumnSelectedText.class, "ColumnSelectedText") };
		return ret;
	}
}
