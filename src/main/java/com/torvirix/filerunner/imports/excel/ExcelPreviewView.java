/*
 * Builds the Excel import preview panel: one row of spinners for the sheet, the rows skipped
 * before and after the header and the column limit, then a row of check boxes and buttons, with a
 * scrollable grid filling the rest. The constructor creates every widget once, through
 * initComponents. The grid and sheet spinner are private behind getters, while the other widgets
 * are package-private fields, so code in the same package can read them and attach listeners
 * directly.
 */
package com.torvirix.filerunner.imports.excel;

import com.torvirix.filerunner.view.core.VTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;

/**
 * Preview of an Excel import: which sheet, rows to skip around the header, how many columns to
 * read, the row number column and the column types above a grid of the first rows. ExcelPreviewer
 * fills the grid and wires the controls to the settings.
 */
@SuppressWarnings("serial")
public class ExcelPreviewView extends JPanel {

    public ExcelPreviewView() {
        initComponents();
    }

    private void initComponents() {
        // Sheets are counted from 1, and ExcelImportSettings rejects anything lower.
        sheetSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
        sheetCountLabel = new JLabel();
        // Both skip-row spinners start at 0 and cannot go negative, so a skip of zero rows is the
        // smallest setting.
        skipRowsBeforeHeader = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        skipRowsAfterHeader = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        // The column limit starts at ExcelImportSettings.MAX_COLUMNS and has a floor of 1, so at
        // least one column is always asked for.
        maxColumnsSpinner = new JSpinner(new SpinnerNumberModel(ExcelImportSettings.MAX_COLUMNS, 1, Integer.MAX_VALUE, 1));
        includeRowNumberColumn = new JCheckBox("Add a row number column (row_id)");
        autoDetectTypesCheckBox = new JCheckBox("Detect data types");
        resetTypes = new JButton("Reset data types");
        editColumnButton = new JButton("Edit columns...");
        gridTable = new VTable();
        // Without this, a grid with only a few rows would leave the lower part of the scroll pane
        // showing the pane's background instead of the table.
        gridTable.setFillsViewportHeight(true);
        // All four spinners get a fixed width of 70 pixels and keep their natural height, because
        // FlowLayout sizes them by preferred size and a large value would otherwise change the
        // row's layout.
        for (JSpinner spinner : new JSpinner[] { sheetSpinner, skipRowsBeforeHeader, skipRowsAfterHeader, maxColumnsSpinner }) {
            spinner.setPreferredSize(new Dimension(70, spinner.getPreferredSize().height));
        }

        JPanel options = new JPanel();
        options.setLayout(new BorderLayout());
        // The spinner row goes at the top of the options panel and the check box row at the
        // bottom, so the two rows stay stacked in that order.
        options.add(row(new JLabel("Sheet"), sheetSpinner, sheetCountLabel, new JLabel("Rows to skip before header"), skipRowsBeforeHeader,
                new JLabel("after header"), skipRowsAfterHeader, new JLabel("Max columns"), maxColumnsSpinner), BorderLayout.NORTH);
        options.add(row(includeRowNumberColumn, autoDetectTypesCheckBox, resetTypes, editColumnButton), BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(options, BorderLayout.NORTH);
        // The grid sits in the center, so it takes all space left over once the options panel has
        // its preferred height.
        add(new JScrollPane(gridTable), BorderLayout.CENTER);
    }

    /**
     * Lays out the given components left to right in the order passed, wrapping when the panel is
     * too narrow.
     */
    private static JPanel row(Component... components) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING));
        for (Component c : components) {
            p.add(c);
        }
        return p;
    }

    public JTable getGridTable() {
        return gridTable;
    }

    public JSpinner getSheetSpinner() {
        return sheetSpinner;
    }

    JCheckBox autoDetectTypesCheckBox;
    JButton editColumnButton;
    private JTable gridTable;
    JCheckBox includeRowNumberColumn;
    JSpinner maxColumnsSpinner;
    JButton resetTypes;
    JLabel sheetCountLabel;
    private JSpinner sheetSpinner;
    JSpinner skipRowsAfterHeader;
    JSpinner skipRowsBeforeHeader;
}
