/*
 * Lays out two titled panels stacked vertically, one choosing the script's destination and one
 * choosing the target table name. Each panel's radio buttons share a ButtonGroup, so at most one
 * per group is selected; none is selected here, which is left to the code that binds the fields.
 * The fields are package-private so a class in this package can read and wire them directly.
 */
package com.torvirix.filerunner.view.results.export.scripter;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Options of an INSERT script: where it goes (file, new tab or clipboard) and which table the
 * statements insert into. ScriptOutputPresenter binds the fields and wires the browse button.
 */
@SuppressWarnings("serial")
public class ScriptDialog extends JPanel {

	/**
	 * These stay null until initComponents runs in the constructor.
	 */
	JRadioButton outFile;
	JRadioButton outWindow;
	JRadioButton outClipboard;
	JTextField filePath;
	JButton browseButton;

	JRadioButton tableFromQuery;
	JRadioButton tableSpecific;
	JTextField tableName;

	public ScriptDialog() {
		initComponents();
	}

	private void initComponents() {
		outFile = new JRadioButton("File:");
		outWindow = new JRadioButton("New tab");
		outClipboard = new JRadioButton("Clipboard");
		// 30 columns sets the preferred width only; the layout can still stretch the field
		// horizontally.
		filePath = new JTextField(30);
		browseButton = new JButton("Browse...");
		tableFromQuery = new JRadioButton("Table name from the query");
		tableSpecific = new JRadioButton("Table name:");
		tableName = new JTextField(30);

		final ButtonGroup outputGroup = new ButtonGroup();
		outputGroup.add(outFile);
		outputGroup.add(outWindow);
		outputGroup.add(outClipboard);

		final ButtonGroup tableGroup = new ButtonGroup();
		tableGroup.add(tableFromQuery);
		tableGroup.add(tableSpecific);

		final JPanel outputPanel = new JPanel();
		outputPanel.setBorder(BorderFactory.createTitledBorder("Output"));
		final GroupLayout ol = new GroupLayout(outputPanel);
		outputPanel.setLayout(ol);
		ol.setAutoCreateGaps(true);
		ol.setAutoCreateContainerGaps(true);
		// The file radio, path and browse button form one row, and the other two radios line up
		// beneath it in the same parallel group.
		ol.setHorizontalGroup(ol.createParallelGroup()
				.addGroup(ol.createSequentialGroup().addComponent(outFile).addComponent(filePath).addComponent(browseButton))
				.addComponent(outWindow)
				.addComponent(outClipboard));
		// Baseline alignment lines up the radio text with the field text; PREFERRED_SIZE as
		// minimum and maximum fixes the field's height so it never stretches vertically.
		ol.setVerticalGroup(ol.createSequentialGroup()
				.addGroup(ol.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(outFile).addComponent(filePath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(browseButton))
				.addComponent(outWindow)
				.addComponent(outClipboard));

		final JPanel tablePanel = new JPanel();
		tablePanel.setBorder(BorderFactory.createTitledBorder("Insert into"));
		final GroupLayout tl = new GroupLayout(tablePanel);
		tablePanel.setLayout(tl);
		tl.setAutoCreateGaps(true);
		tl.setAutoCreateContainerGaps(true);
		tl.setHorizontalGroup(tl.createParallelGroup()
				.addComponent(tableFromQuery)
				.addGroup(tl.createSequentialGroup().addComponent(tableSpecific).addComponent(tableName)));
		// The same fixed-height rule keeps the table-name field on one line beside its radio.
		tl.setVerticalGroup(tl.createSequentialGroup()
				.addComponent(tableFromQuery)
				.addGroup(tl.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(tableSpecific).addComponent(tableName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		// The outer layout places both titled panels in one column, top to bottom, with automatic
		// gaps around and between them.
		final GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup().addComponent(outputPanel).addComponent(tablePanel));
		layout.setVerticalGroup(layout.createSequentialGroup().addComponent(outputPanel).addComponent(tablePanel));
	}
}
