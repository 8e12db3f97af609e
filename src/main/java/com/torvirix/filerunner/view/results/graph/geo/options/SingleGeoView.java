package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.core.WideDropDownComboBox;
import com.torvirix.filerunner.view.results.graph.GraphResult;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.swingx.JXHyperlink;

/**
 * Options of a waypoint or heat map layer: the result, where the positions come from (latitude
 * and longitude columns, or a geometry column), labels, colouring, point style and label font.
 * WaypointHandler binds the fields; HeatmapHandler hides what a heat map doesn't use.
 */
@SuppressWarnings("serial")
public class SingleGeoView extends JPanel {

	private static final String LAT_LON = "latLon";
	private static final String GEOMETRY = "geometry";

	// Variables declaration - do not modify

	WideDropDownComboBox<GraphResult> resultsCombo;

	JRadioButton latLonRadio;

	JRadioButton geoRadio;

	private ButtonGroup positionGroup;

	private JPanel positionPanel;

	private CardLayout positionCards;

	WideDropDownComboBox<TextListItem<Integer>> latitudeCombo;

	WideDropDownComboBox<TextListItem<Integer>> longitudeCombo;

	WideDropDownComboBox<TextListItem<Integer>> geometryCombo;

	JLabel labelLabel;

	WideDropDownComboBox<TextListItem<Integer>> labelCombo;

	JLabel extraLabelLabel;

	WideDropDownComboBox<TextListItem<Integer>> extraLabel;

	JLabel identifierLabel;

	WideDropDownComboBox<TextListItem<Integer>> identifierCombo;

	JComboBox<ColorSetting> colorSettingCombo;

	JComboBox<PointVisualizer> displayStyleCombo;

	/**
	 * Shows the fixed colour of every point; clicking it picks the colour.
	 */
	JLabel geoColorLabel;

	JLabel fontLabelPreview;

	JXHyperlink fontChangeHyperLink;

	// End of variables declaration

	/**
	 * True while the latitude and longitude combos are shown rather than the geometry combo.
	 */
	private boolean latLonShown = true;

	public SingleGeoView() {
		initComponents();
	}

	private void initComponents() {
		resultsCombo = new WideDropDownComboBox<>();
		latLonRadio = new JRadioButton("Latitude & longitude");
		geoRadio = new JRadioButton("Geometry");
		positionGroup = new ButtonGroup();
		latitudeCombo = new WideDropDownComboBox<>();
		longitudeCombo = new WideDropDownComboBox<>();
		geometryCombo = new WideDropDownComboBox<>();
		labelLabel = new JLabel("Label:");
		labelCombo = new WideDropDownComboBox<>();
		extraLabelLabel = new JLabel("Extra label:");
		extraLabel = new WideDropDownComboBox<>();
		identifierLabel = new JLabel("Identifier:");
		identifierCombo = new WideDropDownComboBox<>();
		colorSettingCombo = new JComboBox<>();
		displayStyleCombo = new JComboBox<>();
		geoColorLabel = new JLabel();
		fontLabelPreview = new JLabel("Label font");
		fontChangeHyperLink = new JXHyperlink();

		positionGroup.add(latLonRadio);
		positionGroup.add(geoRadio);
		latLonRadio.setSelected(true);

		// Result set labels list every column, so the combo keeps a fixed width (the handler lets its
		// drop down grow).
		resultsCombo.setPreferredSize(new Dimension(300, resultsCombo.getPreferredSize().height));
		resultsCombo.setMinimumSize(resultsCombo.getPreferredSize());
		AGeoHandler.setRenderers(resultsCombo, latitudeCombo, longitudeCombo, geometryCombo, labelCombo, extraLabel, identifierCombo,
				colorSettingCombo, displayStyleCombo);

		geoColorLabel.setPreferredSize(new Dimension(36, 18));
		geoColorLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		geoColorLabel.setToolTipText("Click to give every point this colour");

		positionCards = new CardLayout();
		positionPanel = new JPanel(positionCards);
		JPanel latLonPanel = new JPanel(new GridBagLayout());
		addPair(latLonPanel, 0, 0, new JLabel("Latitude:"), latitudeCombo);
		addPair(latLonPanel, 2, 0, new JLabel("Longitude:"), longitudeCombo);
		JPanel geometryPanel = new JPanel(new GridBagLayout());
		addPair(geometryPanel, 0, 0, new JLabel("Geometry:"), geometryCombo);
		positionPanel.add(latLonPanel, LAT_LON);
		positionPanel.add(geometryPanel, GEOMETRY);

		JPanel radios = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		radios.add(latLonRadio);
		radios.add(geoRadio);

		JPanel fontPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		fontPanel.add(fontLabelPreview);
		fontPanel.add(fontChangeHyperLink);

		setLayout(new GridBagLayout());
		addPair(this, 0, 0, new JLabel("Result set:"), resultsCombo);
		addPair(this, 0, 1, new JLabel("Position:"), radios);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		add(positionPanel, c);
		addPair(this, 0, 3, labelLabel, labelCombo);
		addPair(this, 2, 3, extraLabelLabel, extraLabel);
		addPair(this, 0, 4, identifierLabel, identifierCombo);
		addPair(this, 2, 4, new JLabel("Colors:"), colorSettingCombo);
		addPair(this, 0, 5, new JLabel("Display style:"), displayStyleCombo);
		addPair(this, 2, 5, new JLabel("Fixed color:"), geoColorLabel);
		addPair(this, 0, 6, new JLabel("Label font:"), fontPanel);
	}

	/**
	 * A label and its component in columns x and x + 1 of the row; the component takes the extra
	 * width, except for the result set combo, which spans the whole row.
	 */
	private void addPair(JPanel panel, int x, int y, JLabel label, Component component) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 4, 2, 4);
		panel.add(label, c);
		c.gridx = x + 1;
		c.weightx = 1;
		c.gridwidth = component == resultsCombo ? 3 : 1;
		c.fill = component instanceof JComboBox ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		panel.add(component, c);
	}

	/**
	 * Switches between the latitude/longitude combos and the geometry combo.
	 */
	public void changeGeoView() {
		latLonShown = !latLonShown;
		positionCards.show(positionPanel, latLonShown ? LAT_LON : GEOMETRY);
		revalidate();
		repaint();
	}
}
