/*
 * Builds the CSV import dialog, with the option panel on top, a scroll area of preferred size
 * 700×300 in the middle, and OK and Cancel at the bottom. The buttons and tables are
 * package-private for code in this package to wire up.
 */
package com.torvirix.filerunner.imports.csv;

import com.torvirix.filerunner.view.core.VTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTable;

/**
 * Modal dialog asking for the CSV import options, with a preview of the file below them.
 * CSVPreferenceHandler fills the preview and closes the dialog from the buttons.
 */
@SuppressWarnings("serial")
public class CSVPreferenceDialog extends JDialog {

	public CSVPreferenceDialog(Frame parent, boolean modal) {
		// The modal flag goes to JDialog, so setVisible blocks the caller until the dialog closes
		// when it is true.
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		csvPanel = new CSVPanel();
		prePreviewTable = new VTable();
		prePreviewTable.setFillsViewportHeight(true);
		tablePane = new JScrollPane();
		tablePane.setPreferredSize(new Dimension(700, 300));
		okButton = new JButton("OK");
		cancelButton = new JButton("Cancel");

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(csvPanel, BorderLayout.NORTH);
		getContentPane().add(tablePane, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Makes Enter in the dialog act as a press on OK.
		getRootPane().setDefaultButton(okButton);
		// Runs last, once all parts are added, so the dialog size comes from their preferred
		// sizes.
		pack();
	}

	public CSVPanel getCSVPanel() {
		return csvPanel;
	}

	private CSVPanel csvPanel;
	JButton cancelButton;
	JButton okButton;
	JXTable prePreviewTable;
	JScrollPane tablePane;
}
