package com.torvirix.filerunner.export.excel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTable;

/**
 * Sheet names for an Excel export of several result sets: one row per result set, where a column
 * can be picked whose first value names the sheet. ExcelAction fills the table and wires the
 * buttons.
 */
@SuppressWarnings("serial")
public class ExcelSettingsView extends JPanel {

	final JXTable columnTable = new JXTable();
	final JButton exportButton = new JButton("Export");
	final JButton cancelButton = new JButton("Cancel");

	public ExcelSettingsView() {
		setLayout(new BorderLayout(0, 6));
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		add(new JLabel("Name each sheet after the first value of a column"), BorderLayout.NORTH);

		columnTable.setRowHeight(Math.max(columnTable.getRowHeight(), 22));
		add(new JScrollPane(columnTable), BorderLayout.CENTER);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(exportButton);
		buttons.add(cancelButton);
		add(buttons, BorderLayout.SOUTH);
	}
}
