/*
 * Lays out the geo import form on a two-column GridBagLayout. Rows 0 to 5 each pair a label in
 * column 0 with a field or a small row of widgets in column 1. Row 6 holds the preview table
 * across both columns, and row 7 holds the Import and Cancel buttons, aligned right. The widgets
 * are package-private fields and no listeners are attached here, so everything beyond layout is
 * done by code in the same package through those fields.
 */
package com.torvirix.filerunner.imports.geopackage;

import com.torvirix.filerunner.view.core.TextListItem;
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
import javax.swing.JTable;
import javax.swing.JTextField;

import org.geotools.geopkg.FeatureEntry;

/**
 * Settings form of the geo file import: the file, which feature layer, its SRID and the one to
 * reproject to, the target table, geometry fixes, and a preview of the layer whose columns can be
 * chosen and typed. GeoPackageImporter binds the widgets and wires the buttons.
 */
@SuppressWarnings("serial")
public class GeoImportPanel extends JPanel {

	public GeoImportPanel() {
		initComponents();
	}

	private void initComponents() {
		filesPreview = new JTextField(40);
		// Read-only, so the path changes only through code, with the Browse button placed beside
		// it.
		filesPreview.setEditable(false);
		browseButton = new JButton("Browse...");
		featureCombo = new JComboBox<>();
		sridTextbox = new JTextField(8);
		// Read-only: the source SRID is only displayed, and the target is picked in the
		// reprojection combo next to it.
		sridTextbox.setEditable(false);
		sridReprojectCombo = new JComboBox<>();
		tableName = new JTextField(25);
		fixUpCoordinatesCheckbox = new JCheckBox("Fix invalid geometries");
		splitGeoms = new JCheckBox("One row per part of multi-geometries");
		detectDatatypeButton = new JButton("Detect data types");
		resetTypesButton = new JButton("Reset data types");
		editColumnsButton = new JButton("Edit columns...");
		previewTable = new VTable();
		previewTable.setFillsViewportHeight(true);
		importButton = new JButton("Import");
		cancelButton = new JButton("Cancel");

		JScrollPane previewPane = new JScrollPane(previewTable);
		// The preferred size of 700 by 250 pixels sets how large the preview appears when the
		// window is first packed.
		previewPane.setPreferredSize(new Dimension(700, 250));

		setLayout(new GridBagLayout());
		addRow(0, "File", row(filesPreview, browseButton));
		addRow(1, "Feature", featureCombo);
		addRow(2, "SRID", row(sridTextbox, new JLabel("Reproject to"), sridReprojectCombo));
		addRow(3, "Table name", tableName);
		// The empty label keeps the two check boxes in column 1, aligned with the fields above.
		addRow(4, "", row(fixUpCoordinatesCheckbox, splitGeoms));
		addRow(5, "Columns", row(detectDatatypeButton, resetTypesButton, editColumnsButton));

		// The preview is the only component with weighty 1, so it takes all extra height when the
		// window grows; gridwidth 2 spans it under both the label and field columns.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 6;
		c.gridwidth = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 6, 2, 6);
		add(previewPane, c);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(importButton);
		buttons.add(cancelButton);
		// New constraints with no weighty, so the button row keeps its preferred height and only
		// stretches sideways.
		c = new GridBagConstraints();
		c.gridy = 7;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(buttons, c);
	}

	private static JPanel row(Component... components) {
		// A vertical gap of 0 keeps these grouped rows as tall as a single field, because the
		// spacing between rows comes from the insets in addRow.
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
		for (Component c : components) {
			p.add(c);
		}
		return p;
	}

	/**
	 * Places a label in column 0 and a field in column 1 of the given grid row. GridBagLayout
	 * copies the constraints on each add, so changing c after the label is added does not move the
	 * label. Only the field gets weightx 1 and horizontal fill, so extra width widens the fields
	 * while the label column keeps its natural width.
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
	JButton detectDatatypeButton;
	JButton editColumnsButton;
	/**
	 * Items are the GeoTools feature entries themselves, so the selection can be used directly as
	 * the chosen layer.
	 */
	JComboBox<FeatureEntry> featureCombo;
	JTextField filesPreview;
	JCheckBox fixUpCoordinatesCheckbox;
	JButton importButton;
	JTable previewTable;
	JButton resetTypesButton;
	JCheckBox splitGeoms;
	JComboBox<TextListItem<Integer>> sridReprojectCombo;
	JTextField sridTextbox;
	JTextField tableName;
}
