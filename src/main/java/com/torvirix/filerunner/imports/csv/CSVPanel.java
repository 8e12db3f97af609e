/*
 * Builds the option widgets of a CSV import and lays them out as labelled rows in a two-column
 * grid, with the option label on the left and its controls on the right. The constructor creates
 * every widget before any layout happens, so the package-private fields are only usable once
 * construction is done. The separator buttons and the quotation buttons each form their own group,
 * so at most one of each can be on at a time. Neither group has a button selected here, so a
 * selection has to be set from outside.
 */
package com.torvirix.filerunner.imports.csv;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Options of a CSV import: separator, quotation character, header row, rows to skip, row limit,
 * row number column, and the buttons that detect, reset and edit the column types. It holds no
 * logic; CSVPreferenceHandler binds the widgets to the settings.
 */
@SuppressWarnings("serial")
public class CSVPanel extends JPanel {

	public CSVPanel() {
		initComponents();
	}

	private void initComponents() {
		// The separator and quotation widgets are built in the same order as they appear, because
		// row() adds components left to right in argument order.
		separatorTab = new JRadioButton("Tab \\t");
		separatorComma = new JRadioButton("Comma \",\"");
		separatorSemiComma = new JRadioButton("Semicolon \";\"");
		separatorPipe = new JRadioButton("Pipe \"|\"");
		separatorOther = new JRadioButton("Other:");
		separatorOtherText = new JTextField(3);
		ButtonGroup sepGroup = new ButtonGroup();
		sepGroup.add(separatorTab);
		sepGroup.add(separatorComma);
		sepGroup.add(separatorSemiComma);
		sepGroup.add(separatorPipe);
		sepGroup.add(separatorOther);

		quoteDoubleQuote = new JRadioButton("Double-quote \"");
		quoteSingleQuote = new JRadioButton("Single-quote '");
		noQuoteRadio = new JRadioButton("None");
		quoteOther = new JRadioButton("Other:");
		quoteOtherText = new JTextField(3);
		ButtonGroup quoteGroup = new ButtonGroup();
		quoteGroup.add(quoteDoubleQuote);
		quoteGroup.add(quoteSingleQuote);
		quoteGroup.add(noQuoteRadio);
		quoteGroup.add(quoteOther);

		firstLineHeaders = new JCheckBox("First line holds the column names");
		includeRowColumn = new JCheckBox("Add a row number column (row_id)");
		// The spinners are created with Swing's default number model, so any bounds or steps come
		// from outside this class.
		skipRowsBeforeHeaderSpinner = new JSpinner();
		skipRowsAfterHeaderSpinner = new JSpinner();
		maxRowsSpinner = new JSpinner();
		maxRowsSpinner.setToolTipText("0 imports every row");
		// Only the width is fixed to 90 pixels, and each spinner keeps its own preferred height,
		// so rows stay level with the other controls.
		for (JSpinner spinner : new JSpinner[] { skipRowsBeforeHeaderSpinner, skipRowsAfterHeaderSpinner, maxRowsSpinner }) {
			spinner.setPreferredSize(new Dimension(90, spinner.getPreferredSize().height));
		}

		autoDetectDatatypesButton = new JButton("Detect data types");
		autoDetectBusyLabel = new JXBusyLabel();
		resetDataTypes = new JButton("Reset data types");
		editColumnsButton = new JButton("Edit columns...");

		setLayout(new GridBagLayout());
		addRow(0, "Separator char", row(separatorTab, separatorComma, separatorSemiComma, separatorPipe, separatorOther, separatorOtherText));
		addRow(1, "Quotation character", row(quoteDoubleQuote, quoteSingleQuote, noQuoteRadio, quoteOther, quoteOtherText));
		// An empty label keeps the column-0 cell filled, so the check boxes line up with the other
		// rows' controls in column 1.
		addRow(2, "", row(firstLineHeaders, includeRowColumn));
		addRow(3, "Rows to skip before header", skipRowsBeforeHeaderSpinner);
		addRow(4, "Rows to skip after header", skipRowsAfterHeaderSpinner);
		addRow(5, "Max rows", maxRowsSpinner);
		addRow(6, "Columns", row(autoDetectDatatypesButton, autoDetectBusyLabel, resetDataTypes, editColumnsButton));
	}

	/**
	 * Groups several controls into one cell with a 4-pixel gap and no vertical gap, so a whole
	 * option line counts as a single grid field.
	 */
	private static JPanel row(Component... components) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
		for (Component c : components) {
			p.add(c);
		}
		return p;
	}

	/**
	 * The label is added with the default gridx and the field with gridx 1. A weightx of 1 gives
	 * the field column all the spare width. Spinners get no fill, so they keep their fixed width,
	 * while row panels stretch across.
	 */
	private void addRow(int row, String label, Component field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(2, 6, 2, 6);
		c.anchor = GridBagConstraints.LINE_START;
		add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = field instanceof JSpinner ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
		add(field, c);
	}

	JXBusyLabel autoDetectBusyLabel;
	JButton autoDetectDatatypesButton;
	JButton editColumnsButton;
	JCheckBox firstLineHeaders;
	JCheckBox includeRowColumn;
	JSpinner maxRowsSpinner;
	JRadioButton noQuoteRadio;
	JRadioButton quoteDoubleQuote;
	JRadioButton quoteOther;
	JTextField quoteOtherText;
	JRadioButton quoteSingleQuote;
	JButton resetDataTypes;
	JRadioButton separatorComma;
	JRadioButton separatorOther;
	JTextField separatorOtherText;
	JRadioButton separatorPipe;
	JRadioButton separatorSemiComma;
	JRadioButton separatorTab;
	JSpinner skipRowsAfterHeaderSpinner;
	JSpinner skipRowsBeforeHeaderSpinner;
}
