/*
 * Handles a left-button double click on a table cell that holds a String longer than ten
 * characters or a hex color such as "#1a2b3c". It opens a non-modal dialog that shows the text
 * read-only in a syntax text area, and a color also gets an HTML swatch. The dialog uses the size
 * recorded in its settings when it has one, otherwise a fixed default.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Listens for mouse click events on a JTable and displays more details about single cells if they look interesting.
 */
final class MouseDoubleClickOnTableAdaptor extends MouseAdapter {

	@Override
	public void mouseClicked(MouseEvent e) {
		int clickCount = e.getClickCount();

		JTable jt = (JTable) e.getComponent();

		if (clickCount > 1) {
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}

			int column = jt.columnAtPoint(e.getPoint());
			int row = jt.rowAtPoint(e.getPoint());

			// columnAtPoint and rowAtPoint return -1 when the click falls outside any cell, for
			// example below the last row.
			if (row < 0 || column < 0) {
				return;
			}
			Object value = jt.getValueAt(row, column);
			if (!(value instanceof String)) {
				return;
			}
			String strValue = (String) value;
			// A ten-character string counts as short, and a color string is exactly seven, so at
			// most one of the two flags is ever true.
			boolean longString = strValue.length() > 10;
			boolean stringIsHtmlColor = strValue.length() == 7 && strValue.matches("#[0-9a-fA-F]{6}");

			if (!longString && !stringIsHtmlColor) {
				return;
			}

			// The key ends in "details" or "color", so the two kinds of dialog keep separate
			// settings.
			JMemoryDialog jd = new JMemoryDialog(null, "Field details", false, "result-set-field-" + (longString ? "details" : (stringIsHtmlColor ? "color" : "")));
			if (longString) {
				RSyntaxTextArea rs = new RSQLSyntaxTextArea();
				RTextScrollPane pane = new RTextScrollPane(rs);
				rs.setEditable(false);
				jd.getContentPane().add(pane);
				rs.setText(strValue);
				rs.setCaretPosition(0);
				// Clears the undo history, so undoing cannot take the area back to empty.
				rs.discardAllEdits();
			} else if (stringIsHtmlColor) {

				JLabel jl = new JLabel("<html>&nbsp;Color: &nbsp;<span bgcolor=" + strValue + ">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>&nbsp;&nbsp;" + strValue);
				JPanel jfree = new JPanel(new BorderLayout());
				jfree.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				jfree.add(jl, BorderLayout.NORTH);

				RSyntaxTextArea rs = new RSQLSyntaxTextArea();
				RTextScrollPane pane = new RTextScrollPane(rs);
				rs.setEditable(false);
				rs.setText(strValue);
				rs.setCaretPosition(0);
				rs.discardAllEdits();

				jfree.add(pane, BorderLayout.CENTER);
				jd.getContentPane().add(jfree);
			}
			jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Without a stored size, text dialogs open at 640x480 and color dialogs at 320x200.
			if(!jd.isSizeSetFromSettings()) {
				Dimension preferredSize = new Dimension(640, 480);
				if(stringIsHtmlColor) {
					preferredSize = new Dimension(320, 200);
				}
				jd.setPreferredSize(preferredSize);
			}
			jd.pack();
			// A null reference component centres the dialog on the screen.
			jd.setLocationRelativeTo(null);
			jd.setVisible(true);
		}
	}
}
