package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.core.WideDropDownComboBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * The Visualize tab: the result set and chart type to draw on top, below them a split pane with
 * the chart's settings over the chart itself. GraphHandler fills the combos; the chart handlers
 * fill the settings pane (rows stacked top to bottom) and the graph panel (BorderLayout).
 */
@SuppressWarnings("serial")
public class GraphView extends JPanel {

	// Variables declaration - do not modify

	private JLabel resultSetLabel;

	private JLabel chartTypeLabel;

	private JPanel choicePanel;

	WideDropDownComboBox<GraphResult> resultSetCombo;

	JComboBox<GraphType> chartTypeCombo;

	JSplitPane jSplitPane1;

	private JScrollPane settingsScroll;

	private JPanel settingsPane;

	private JPanel graphpanel;

	// End of variables declaration

	public GraphView() {
		initComponents();
	}

	private void initComponents() {
		choicePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		resultSetLabel = new JLabel("Result set:");
		resultSetCombo = new WideDropDownComboBox<>();
		chartTypeLabel = new JLabel("Chart type:");
		chartTypeCombo = new JComboBox<>();
		jSplitPane1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
			/**
			 * The chart handlers reset the divider with -1: the settings then get their preferred
			 * height, also when they and the graph don't both fit (the split pane would shrink the
			 * settings to their minimum).
			 */
			@Override
			public void setDividerLocation(int location) {
				if (location == -1 && getTopComponent() != null) {
					location = getInsets().top + getTopComponent().getPreferredSize().height;
				}
				super.setDividerLocation(location);
			}
		};
		settingsPane = new JPanel();
		graphpanel = new JPanel(new BorderLayout());

		// Result set labels list every column, so the combo keeps a fixed width and only its drop
		// down grows.
		resultSetCombo.setPreferredSize(new Dimension(400, resultSetCombo.getPreferredSize().height));
		resultSetCombo.adjustDropDownMenuWidth();
		choicePanel.add(resultSetLabel);
		choicePanel.add(resultSetCombo);
		choicePanel.add(chartTypeLabel);
		choicePanel.add(chartTypeCombo);

		settingsPane.setLayout(new BoxLayout(settingsPane, BoxLayout.Y_AXIS));
		settingsScroll = new JScrollPane(settingsPane) {
			/**
			 * Counts the horizontal scroll bar in when the settings are wider than the pane, so the
			 * divider reset (to the preferred size) still shows every row.
			 */
			@Override
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				int width = getViewport().getWidth();
				if (width > 0 && settingsPane.getPreferredSize().width > width) {
					size.height += getHorizontalScrollBar().getPreferredSize().height;
				}
				return size;
			}
		};
		settingsScroll.setBorder(BorderFactory.createEmptyBorder());

		jSplitPane1.setTopComponent(settingsScroll);
		jSplitPane1.setBottomComponent(graphpanel);
		jSplitPane1.setResizeWeight(0);
		jSplitPane1.setOneTouchExpandable(true);

		setLayout(new BorderLayout());
		add(choicePanel, BorderLayout.NORTH);
		add(jSplitPane1, BorderLayout.CENTER);
	}

	public JPanel getSettingsPane() {
		return settingsPane;
	}

	public JPanel getGraphpanel() {
		return graphpanel;
	}

	public JSplitPane getJSplitPane1() {
		return jSplitPane1;
	}
}
