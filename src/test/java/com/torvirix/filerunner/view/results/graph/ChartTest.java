/*
 * Tests the Visualize tab's line chart through GraphHandler. showLineChart hands a result to a new
 * handler and picks the line type, switching to the bar type first when line is already chosen.
 * Charts are drawn in the background, so chart() pumps the event thread and polls until a single
 * ChartPanel appears. The tests then read the plot's dataset, or, for a second result with the
 * same columns, check that the axis choices made on an earlier chart are applied again.
 */
package com.torvirix.filerunner.view.results.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.ResultSetTableModel;

import java.awt.Component;
import java.awt.Container;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Visualize tab drawing charts of a result through GraphHandler and SimpleGraphHandler.
 */
class ChartTest {

	/**
	 * One global Config serves every test in the class, since the method is static and runs only
	 * once.
	 */
	@BeforeAll
	static void config() {
		ConfigHandler.setConfig(new Config());
	}

	@Test
	void lineChartOfTwoColumnsHasOneSeriesWithTheRowsValues() throws Exception {
		// Three rows of integer x and double y values give one line of three points.
		ResultSetTableModel table = ResultTables.create(new String[] { "x", "y" }, new int[] { Types.INTEGER, Types.DOUBLE },
				new Object[] { 1, 2.5 }, new Object[] { 2, 4.0 }, new Object[] { 3, 1.5 });
		GraphView view = showLineChart(table);

		List<JComboBox<?>> combos = combos(view.getSettingsPane());
		// Combo 1 picks the y axis; index 1 is column y here.
		SwingUtilities.invokeAndWait(() -> combos.get(1).setSelectedIndex(1));

		XYPlot plot = chart(view).getChart().getXYPlot();
		XYDataset data = plot.getDataset();
		assertEquals(1, data.getSeriesCount());
		assertEquals(3, data.getItemCount(0));
		for (int row = 0; row < 3; row++) {
			// Integer x values are compared as doubles, as the dataset returns them.
			assertEquals(((Number) table.getValueAt(row, 0)).doubleValue(), data.getXValue(0, row));
			assertEquals(((Number) table.getValueAt(row, 1)).doubleValue(), data.getYValue(0, row));
		}
		// The renderer must draw lines, not only shapes.
		assertTrue(((XYLineAndShapeRenderer) plot.getRenderer()).getDefaultLinesVisible());
	}

	@Test
	void settingSavedForTheColumnsIsReappliedToANewResultWithTheSameColumns() throws Exception {
		String[] names = { "day", "sales", "cost" };
		int[] types = { Types.INTEGER, Types.DOUBLE, Types.DOUBLE };
		GraphView first = showLineChart(ResultTables.create(names, types, new Object[] { 1, 10.0, 7.0 }, new Object[] { 2, 12.0, 8.0 }));
		// y-axis: cost (the chart is drawn and its setting kept)
		SwingUtilities.invokeAndWait(() -> combos(first.getSettingsPane()).get(1).setSelectedIndex(2));
		// Waiting for the chart means the y-axis choice has taken effect before the next result is
		// shown.
		chart(first);

		ResultSetTableModel next = ResultTables.create(names, types, new Object[] { 5, 1.0, 3.0 }, new Object[] { 6, 2.0, 4.0 },
				new Object[] { 7, 3.0, 5.0 });
		GraphView view = showLineChart(next);

		List<JComboBox<?>> combos = combos(view.getSettingsPane());
		// Neither combo was touched on this view; both values come from the first chart's
		// settings.
		assertEquals("day", ((TextListItem<?>) combos.get(0).getSelectedItem()).getLabel());
		assertEquals("cost", ((TextListItem<?>) combos.get(1).getSelectedItem()).getLabel());
		XYDataset data = chart(view).getChart().getXYPlot().getDataset();
		assertEquals(3, data.getItemCount(0));
		for (int row = 0; row < 3; row++) {
			// Column 2 is cost, so the y values must be 3.0, 4.0 and 5.0.
			assertEquals(((Number) next.getValueAt(row, 2)).doubleValue(), data.getYValue(0, row));
		}
	}

	/**
	 * Gives the result to a new Visualize tab and picks the line chart, as the user does (when the
	 * remembered type is already the line chart, another one first, so the choice is a change).
	 */
	private static GraphView showLineChart(ResultSetTableModel table) throws Exception {
		// A one-element array lets the event-thread lambda hand the handler back to this thread.
		GraphHandler[] handler = new GraphHandler[1];
		SwingUtilities.invokeAndWait(() -> {
			handler[0] = new GraphHandler();
			handler[0].handle(new GraphResult(table));
		});
		GraphView view = handler[0].getView();
		// The tab's own first chart is drawn from work queued on the event thread, which must
		// start before the chart type is read.
		settle();
		if (view.chartTypeCombo.getSelectedItem() == GraphType.LINE) {
			SwingUtilities.invokeAndWait(() -> view.chartTypeCombo.setSelectedItem(GraphType.BAR));
			chart(view);
		}
		SwingUtilities.invokeAndWait(() -> view.chartTypeCombo.setSelectedItem(GraphType.LINE));
		chart(view);
		return view;
	}

	/**
	 * Lets the work the handlers queue on the event thread start.
	 */
	private static void settle() throws Exception {
		// Ten empty rounds give each task queued by an earlier one a chance to run.
		for (int i = 0; i < 10; i++) {
			SwingUtilities.invokeAndWait(() -> {
			});
		}
	}

	/**
	 * The chart once it is drawn; drawing goes on in the background.
	 */
	private static ChartPanel chart(GraphView view) throws Exception {
		settle();
		List<ChartPanel> charts = new ArrayList<>();
		// Polls up to 200 times at 50 ms, about 10 s, inside the graph panel only.
		for (int wait = 0; wait < 200 && charts.isEmpty(); wait++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> collect(view.getGraphpanel(), ChartPanel.class, charts));
		}
		// Exactly one ChartPanel, so a chart left over from an earlier type would fail here.
		assertEquals(1, charts.size());
		return charts.get(0);
	}

	@SuppressWarnings("unchecked")
	private static List<JComboBox<?>> combos(Container container) {
		List<JComboBox<?>> combos = new ArrayList<>();
		// The raw List cast lets JComboBox.class fill a list of JComboBox<?>.
		collect(container, JComboBox.class, (List) combos);
		return combos;
	}

	@SuppressWarnings("unchecked")
	private static <T> void collect(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			// A matching component is taken without searching inside it; only non-matching
			// containers are searched further.
			if (type.isInstance(c)) {
				found.add((T) c);
			} else if (c instanceof Container) {
				collect((Container) c, type, found);
			}
		}
	}
}
