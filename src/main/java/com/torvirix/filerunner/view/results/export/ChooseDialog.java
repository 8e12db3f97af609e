/*
 * A modal-capable dialog that builds its layout once from the constructor: a label on top, the
 * result table in a scroll pane, and a bottom row with the export-type combo on the left and
 * OK/Cancel on the right. Callers reach the label, table, combo and OK button through the getters
 * and fill them before showing the dialog.
 */
package com.torvirix.filerunner.view.results.export;

import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.OKCancelPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTable;

/**
 * Dialog listing result sets to tick for export, with the export format below them. OK closes
 * with return status 1, Cancel and closing the window with 0. The caller fills the table and the
 * combo.
 */
public class ChooseDialog extends DialogView {

	private final JLabel chooseLabel = new JLabel();
	private final JXTable resultsTable = new JXTable();
	private final JComboBox<ExportAction> exportTypeCombo = new JComboBox<>();
	private final OKCancelPanel buttons = new OKCancelPanel();

	public ChooseDialog(final Frame parent, final boolean modal) {
		super(parent, modal);
		initComponents();
	}

	public JLabel getChooseLabel() {
		return chooseLabel;
	}

	public JXTable getResultsTable() {
		return resultsTable;
	}

	public JComboBox<ExportAction> getExportTypeCombo() {
		return exportTypeCombo;
	}

	public JButton getOkButton() {
		return buttons.getOkButton();
	}

	private void initComponents() {
		// The 6 px vertical gap separates the label, table and bottom row; the border pads top,
		// left and right but not the bottom.
		final JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
		content.add(chooseLabel, BorderLayout.NORTH);

		final JScrollPane scroll = new JScrollPane(resultsTable);
		// This preferred size is what pack() sizes the table area to; rows beyond it scroll.
		scroll.setPreferredSize(new Dimension(500, 200));
		content.add(scroll, BorderLayout.CENTER);

		final JPanel bottom = new JPanel(new BorderLayout());
		final JPanel typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		typePanel.add(exportTypeCombo);
		bottom.add(typePanel, BorderLayout.WEST);
		bottom.add(buttons, BorderLayout.EAST);
		content.add(bottom, BorderLayout.SOUTH);

		addOKAction(buttons.getOkButton());
		addCancelAction(buttons.getCancelButton());
		// Makes Enter press OK anywhere in the dialog unless the focused component consumes the
		// key.
		getRootPane().setDefaultButton(buttons.getOkButton());

		getContentPane().add(content);
		// pack() must follow every add so the window is sized from the final preferred sizes.
		pack();
	}
}
