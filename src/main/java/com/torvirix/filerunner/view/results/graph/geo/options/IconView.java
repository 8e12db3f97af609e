package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.LabelledCellRenderer;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Head row of a map layer: its name ("Visualize #n:") and the kind of layer to draw.
 */
@SuppressWarnings("serial")
public class IconView extends JPanel {

	private final JLabel visLabel = new JLabel();
	private final JComboBox<GeoType> iconCombo = new JComboBox<>();

	public IconView() {
		super(new FlowLayout(FlowLayout.LEFT));
		iconCombo.setRenderer(new LabelledCellRenderer());
		add(visLabel);
		add(iconCombo);
	}

	public JComboBox<GeoType> getIconCombo() {
		return iconCombo;
	}

	public JLabel getVisLabel() {
		return visLabel;
	}
}
