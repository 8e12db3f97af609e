/*
 * Lays out the GRIB/NetCDF import form on a two-column GridBagLayout. Rows 0 to 7 pair a label in
 * column 0 with a field or a small row of widgets in column 1. Row 8 holds the preview table
 * across both columns, and row 9 holds the Import and Cancel buttons, aligned right. The widgets
 * are package-private fields without listeners, so filling the combos, reading the choices and
 * handling the buttons is done by code in the same package.
 */
package com.torvirix.filerunner.imports.grib;

import com.torvirix.filerunner.view.core.VTable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Settings form of the GRIB/NetCDF import: the file, the latitude, longitude and time variables,
 * the value variables, the target table, and a preview of the first rows. GribImporter binds the
 * widgets and wires the buttons.
 */
@SuppressWarnings("serial")
public class GeoImportPanel extends JPanel {

    public GeoImportPanel() {
        initComponents();
    }

    private void initComponents() {
        filesPreview = new JTextField(40);
        // Read-only, so the path is set only through code, with the Browse button next to it.
        filesPreview.setEditable(false);
        browseButton = new JButton("Browse...");
        latCombo = new JComboBox<>();
        lonCombo = new JComboBox<>();
        timeCombo = new JComboBox<>();
        geoTextField = new JTextField(30);
        // Read-only: the chosen value variables are shown here and changed only through code, with
        // the Choose button beside it.
        geoTextField.setEditable(false);
        editGeoButton = new JButton("Choose...");
        tableName = new JTextField(25);
        fixUpCoordinatesCheckbox = new JCheckBox("Fix up coordinates");
        // The no-argument JSpinner uses a number model that starts at 0 with no bounds. Its width
        // is then fixed at 70 pixels while keeping the default height.
        rowsToPreview = new JSpinner();
        rowsToPreview.setPreferredSize(new Dimension(70, rowsToPreview.getPreferredSize().height));
        previewButton = new JButton("Preview");
        previewTable = new VTable();
        previewTable.setFillsViewportHeight(true);
        importButton = new JButton("Import");
        cancelButton = new JButton("Cancel");

        JScrollPane previewPane = new JScrollPane(previewTable);
        // Sets the initial size of the preview area when the window is packed.
        previewPane.setPreferredSize(new Dimension(700, 250));

        setLayout(new GridBagLayout());
        addRow(0, "File", row(filesPreview, browseButton));
        addRow(1, "Latitude", latCombo);
        addRow(2, "Longitude", lonCombo);
        addRow(3, "Time", timeCombo);
        addRow(4, "Values", row(geoTextField, editGeoButton));
        addRow(5, "Table name", tableName);
        // The empty label keeps the check box in column 1, aligned with the fields above it.
        addRow(6, "", fixUpCoordinatesCheckbox);
        addRow(7, "Rows to preview", row(rowsToPreview, previewButton));

        // Only the preview has weighty 1, so it takes all added height when the window grows;
        // gridwidth 2 spans both columns.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 8;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2, 6, 2, 6);
        add(previewPane, c);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(importButton);
        buttons.add(cancelButton);
        // A fresh constraints object with no weighty, so the button row keeps its height and does
        // not share the extra space with the preview.
        c = new GridBagConstraints();
        c.gridy = 9;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(buttons, c);
    }

    private static JPanel row(Component... components) {
        // A vertical gap of 0 keeps these rows as tall as one widget; the space between rows comes
        // from the insets in addRow.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        for (Component c : components) {
            p.add(c);
        }
        return p;
    }

    /**
     * Puts the label in column 0 and the field in column 1 of the given row. Constraints are
     * copied on each add, so the changes made after the label is added apply only to the field.
     * Only the field column has weightx 1, so extra width widens the fields and not the labels.
     */
    private void addRow(int row, String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 6, 2, 6);
        c.anchor = GridBagConstraints.LINE_START;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
    }

    JButton browseButton;
    JButton cancelButton;
    JButton editGeoButton;
    JTextField filesPreview;
    JCheckBox fixUpCoordinatesCheckbox;
    JTextField geoTextField;
    JButton importButton;
    /**
     * The latitude, longitude and time combos all hold the same wrapper type, so one variable list
     * can fill all three.
     */
    JComboBox<VariableWrapper> latCombo;
    JComboBox<VariableWrapper> lonCombo;
    JButton previewButton;
    JTable previewTable;
    JSpinner rowsToPreview;
    JTextField tableName;
    JComboBox<VariableWrapper> timeCombo;
}
