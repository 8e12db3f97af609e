package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.core.WideDropDownComboBox;
import com.torvirix.filerunner.view.results.graph.GraphResult;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Options of an "A to Z" layer: the result, and for the start (A) and the end (Z) of each trip
 * where the position comes from (latitude and longitude columns, or a geometry column), its label
 * and its point style. The fields ending in 1 belong to the end. Each side has a label combo in
 * both of its position views, bound to the same label. TripHandler binds the fields.
 */
@SuppressWarnings("serial")
public class FromToGeoView extends JPanel {

	private static final String LAT_LON = "latLon";
	private static final String GEOMETRY = "geometry";

	// Variables declaration - do not modify

	WideDropDownComboBox<GraphResult> resultsCombo;

	JButton flipSettingsButton;

	JButton flip2Button;

	JRadioButton latLonRadio;

	JRadioButton geoRadio;

	WideDropDownComboBox<TextListItem<Integer>> latitudeCombo;

	WideDropDownComboBox<TextListItem<Integer>> longitudeCombo;

	WideDropDownComboBox<TextListItem<Integer>> labelCombo;

	WideDropDownComboBox<TextListItem<Integer>> geometryCombo;

	WideDropDownComboBox<TextListItem<Integer>> labelComboAlt;

	JComboBox<PointVisualizer> displayStyleCombo;

	JRadioButton latLonRadio1;

	JRadioButton geoRadio1;

	WideDropDownComboBox<TextListItem<Integer>> latitudeCombo1;

	WideDropDownComboBox<TextListItem<Integer>> longitudeCombo1;

	WideDropDownComboBox<TextListItem<Integer>> labelCombo1;

	WideDropDownComboBox<TextListItem<Integer>> geometryCombo1;

	WideDropDownComboBox<TextListItem<Integer>> labelComboAlt1;

	JComboBox<PointVisualizer> displayStyleCombo1;

	private JPanel positionPanel;

	private JPanel positionPanel1;

	// End of variables declaration

	private boolean latLonShown = true;
	private boolean latLonShownTo = true;

	public FromToGeoView() {
		initComponents();
	}

	private void initComponents() {
		resultsCombo = new WideDropDownComboBox<>();
		flipSettingsButton = new JButton("Swap start and end");
		flip2Button = new JButton();
		latLonRadio = new JRadioButton("Latitude & longitude");
		geoRadio = new JRadioButton("Geometry");
		latitudeCombo = new WideDropDownComboBox<>();
		longitudeCombo = new WideDropDownComboBox<>();
		labelCombo = new WideDropDownComboBox<>();
		geometryCombo = new WideDropDownComboBox<>();
		labelComboAlt = new WideDropDownComboBox<>();
		displayStyleCombo = new JComboBox<>();
		latLonRadio1 = new JRadioButton("Latitude & longitude");
		geoRadio1 = new JRadioButton("Geometry");
		latitudeCombo1 = new WideDropDownComboBox<>();
		longitudeCombo1 = new WideDropDownComboBox<>();
		labelCombo1 = new WideDropDownComboBox<>();
		geometryCombo1 = new WideDropDownComboBox<>();
		labelComboAlt1 = new WideDropDownComboBox<>();
		displayStyleCombo1 = new JComboBox<>();

		// Result set labels list every column, so the combo keeps a fixed width (the handler lets its
		// drop down grow).
		resultsCombo.setPreferredSize(new Dimension(300, resultsCombo.getPreferredSize().height));
		resultsCombo.setMinimumSize(resultsCombo.getPreferredSize());
		AGeoHandler.setRenderers(resultsCombo, latitudeCombo, longitudeCombo, labelCombo, geometryCombo, labelComboAlt, displayStyleCombo,
				latitudeCombo1, longitudeCombo1, labelCombo1, geometryCombo1, labelComboAlt1, displayStyleCombo1);
		flip2Button.setToolTipText("Swap start and end");

		positionPanel = createPositionPanel(latitudeCombo, longitudeCombo, labelCombo, geometryCombo, labelComboAlt);
		positionPanel1 = createPositionPanel(latitudeCombo1, longitudeCombo1, labelCombo1, geometryCombo1, labelComboAlt1);

		setLayout(new GridBagLayout());
		JPanel head = new JPanel(new GridBagLayout());
		addPair(head, 0, new JLabel("Result set:"), resultsCombo);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 0;
		c.insets = new Insets(2, 4, 2, 4);
		head.add(flipSettingsButton, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridy = 0;
		add(head, c);
		c.gridy = 1;
		add(createSide("Start (A)", latLonRadio, geoRadio, positionPanel, displayStyleCombo), c);
		c.gridy = 2;
		c.fill = GridBagConstraints.NONE;
		add(flip2Button, c);
		c.gridy = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(createSide("End (Z)", latLonRadio1, geoRadio1, positionPanel1, displayStyleCombo1), c);
	}

	/**
	 * The two views of one side's position: latitude, longitude and label, or geometry and label.
	 */
	private JPanel createPositionPanel(JComboBox<?> latitude, JComboBox<?> longitude, JComboBox<?> label, JComboBox<?> geometry,
			JComboBox<?> labelAlt) {
		JPanel cards = new JPanel(new CardLayout());
		JPanel latLon = new JPanel(new GridBagLayout());
		addPair(latLon, 0, new JLabel("Latitude:"), latitude);
		addPair(latLon, 1, new JLabel("Longitude:"), longitude);
		addPair(latLon, 2, new JLabel("Label:"), label);
		JPanel geo = new JPanel(new GridBagLayout());
		addPair(geo, 0, new JLabel("Geometry:"), geometry);
		addPair(geo, 1, new JLabel("Label:"), labelAlt);
		cards.add(latLon, LAT_LON);
		cards.add(geo, GEOMETRY);
		return cards;
	}

	private JPanel createSide(String title, JRadioButton latLon, JRadioButton geo, JPanel positions, JComboBox<?> displayStyle) {
		ButtonGroup group = new ButtonGroup();
		group.add(latLon);
		group.add(geo);
		latLon.setSelected(true);
		JPanel radios = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		radios.add(latLon);
		radios.add(geo);

		JPanel side = new JPanel(new GridBagLayout());
		side.setBorder(BorderFactory.createTitledBorder(title));
		addPair(side, 0, new JLabel("Position:"), radios);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		side.add(positions, c);
		addPair(side, 2, new JLabel("Display style:"), displayStyle);
		return side;
	}

	private static void addPair(JPanel panel, int y, JLabel label, Component component) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = y;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 4, 2, 4);
		panel.add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = component instanceof JComboBox ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		panel.add(component, c);
	}

	private void show(JPanel positions, boolean latLon) {
		((CardLayout) positions.getLayout()).show(positions, latLon ? LAT_LON : GEOMETRY);
		revalidate();
		repaint();
	}

	/**
	 * Switches the start between its latitude/longitude combos and its geometry combo.
	 */
	public void changeGeoView() {
		latLonShown = !latLonShown;
		show(positionPanel, latLonShown);
	}

	/**
	 * Switches the end between its latitude/longitude combos and its geometry combo.
	 */
	public void changeGeoViewTo() {
		latLonShownTo = !latLonShownTo;
		show(positionPanel1, latLonShownTo);
	}
}
