/*
 * Drives the graph panel. It keeps the result sets that can be graphed, binds them and the chart
 * types to two combo boxes in GraphView, and passes the chosen pair to the IGraphHandler
 * registered for that chart type. handle adds a result set; combo changes call generateGraph,
 * which clears the panes and lets the handler build its settings and chart later on the Swing
 * event thread. The chart type last drawn is kept in a static field and in config under
 * "graphHandler.chosenGraph", so a new instance starts with it. dispose closes the handlers and
 * empties the view.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.results.FieldType;
import com.torvirix.filerunner.view.results.graph.geo.GeoGraphHandler2;
import com.torvirix.filerunner.view.results.graph.simple.SimpleGraphHandler;
import com.siggemannen.binding.Binder;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.MapBuilder;

import java.awt.Container;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphHandler {

	public enum VALUE_TYPE {
		NUMBER, DATE, STRING, GEO;

		/**
		 * Gives the value kind used for axes; any field type not listed here gives null.
		 */
		public static VALUE_TYPE getFromType(FieldType fieldType) {
			if (ListUtils.in(fieldType, FieldType.SQLDATE, FieldType.SQLDATEWITHZONE)) {
				return DATE;
			} else if (ListUtils.in(fieldType, FieldType.SQLFLOAT, FieldType.SQLINTEGER, FieldType.SQLBOOLEAN, FieldType.SQLLONG)) {
				return NUMBER;
			} else if (ListUtils.in(fieldType, FieldType.SQLSTRING, FieldType.SQLXMLSTRING)) {
				return STRING;
			} else if (fieldType == FieldType.SQLGEOMETRY || fieldType == FieldType.SQLGEOGRAPHY) {
				return GEO;
			}
			return null;
		}
	}

	private final GraphView view = new GraphView();
	private final List<GraphResult> results = new ArrayList<>();
	private Binder.Presenter<GraphResult> resultSetPresenter = Binder.bindToCombo(view.resultSetCombo, results);
	/**
	 * Chart types appear in CHART_TYPES order, not enum order.
	 */
	private final Binder.Presenter<GraphType> chartTypePresenter = Binder.bindToCombo(view.chartTypeCombo, CHART_TYPES);
	private final Map<GraphType, IGraphHandler> handlers;
	/**
	 * Static, so it is shared by all instances; it holds the chart type last drawn or the one read
	 * from config.
	 */
	private static GraphType lastChosenGraph;

	private static final List<GraphType> CHART_TYPES = Arrays.asList(GraphType.POINTS, GraphType.LINE, GraphType.PIE, GraphType.RING, GraphType.AREA, GraphType.STACKEDAREA, GraphType.BAR,
			GraphType.STACKED, GraphType.GEOMETRYV2);
	private static Logger LOGGER = LoggerFactory.getLogger(GraphHandler.class);

	public GraphHandler() {
		view.resultSetCombo.setEnabled(false);
		view.chartTypeCombo.setEnabled(false);
		view.resultSetCombo.setRenderer(new LabelledCellRenderer());
		view.chartTypeCombo.setRenderer(new LabelledCellRenderer());
		resultSetPresenter.getModel().addModelChangeListener(this::generateGraph);

		IGraphHandler sh = new SimpleGraphHandler();

		IGraphHandler gg = new GeoGraphHandler2();
		// One SimpleGraphHandler serves every type except GEOMETRYV2, which goes to
		// GeoGraphHandler2; a type with no entry is not drawn by generateGraph.
		handlers = new MapBuilder<GraphType, IGraphHandler>(GraphType.POINTS, sh).append(GraphType.LINE, sh).append(GraphType.STACKED, sh).append(GraphType.AREA, sh)
				.append(GraphType.STACKEDAREA, sh).append(GraphType.BAR, sh).append(GraphType.PIE, sh).append(GraphType.RING, sh)
				.append(GraphType.GEOMETRYV2, gg).build();

		String lastGraph = ConfigHandler.getConfig().getStringConfigValue("graphHandler.chosenGraph", null);
		// An unknown stored name makes valueOf throw; the exception is ignored, and the static
		// field keeps its earlier value.
		try {
			lastChosenGraph = lastGraph != null ? GraphType.valueOf(lastGraph) : null;
		} catch (Exception e) {
		}
	}

	private void generateGraph() {
		generateGraph(false);
	}

	/**
	 * draw is passed on to the handler, and when it is true the chart type is also saved as the
	 * remembered choice.
	 */
	public void generateGraph(boolean draw) {
		GraphResult resultSetChosen = resultSetPresenter.getValue();
		if (resultSetChosen == null) {
			return;
		}

		GraphType graphType = chartTypePresenter.getValue();
		if (draw) {
			lastChosenGraph = graphType;
			ConfigHandler.getConfig().setConfigValue("graphHandler.chosenGraph", lastChosenGraph.name());
		}

		IGraphHandler gh = handlers.get(graphType);
		// canHandle lets a handler refuse a result set; the panes are then left unchanged.
		if (gh != null && gh.canHandle(resultSetChosen)) {
			Container container = view.getSettingsPane();
			// The panes are cleared at once, but present runs later via invokeLater; a divider
			// location of -1 resets the split to the preferred size of its top or left component.
			container.removeAll();
			view.getGraphpanel().removeAll();
			SwingUtilities.invokeLater(() -> {
				gh.present(view, graphType, results, resultSetChosen, draw);
				view.jSplitPane1.setDividerLocation(-1);
			});
		}
	}

	public GraphView getView() {
		return view;
	}

	/**
	 * Close errors are ignored so every handler is still closed. resultSetPresenter is null
	 * afterwards, so generateGraph and handle must not be called after dispose.
	 */
	public void dispose() {
		for (IGraphHandler handler : handlers.values()) {
			try {
				handler.close();
			} catch (IOException e) {
			}
		}

		results.clear();
		view.removeAll();
		view.resultSetCombo.setSelectedItem(null);
		resultSetPresenter = null;
	}

	/**
	 * Result sets with no rows are ignored and leave the combos as they are.
	 */
	public void handle(GraphResult gr) {
		if (gr.getResultSet().getRowCount() > 0) {
			view.resultSetCombo.setEnabled(true);
			view.chartTypeCombo.setEnabled(true);
			results.add(gr);

			if (resultSetPresenter.getValue() == null) {
				// Read before the result set is selected, so the value restored is the one held
				// before any listener runs.
				GraphType temp = lastChosenGraph;
				view.resultSetCombo.setSelectedIndex(0);
				if (temp != null) {
					// Every GraphType constant is in CHART_TYPES, so indexOf never gives -1 here.
					view.chartTypeCombo.setSelectedIndex(CHART_TYPES.indexOf(temp));
				}

				// Added only after the chart type is restored, so restoring it does not itself
				// trigger a draw.
				chartTypePresenter.getModel().addModelChangeListener(() -> generateGraph(true));
			}

			// Each call rebinds the combo to the longer list and adds another listener that draws.
			resultSetPresenter = Binder.bindToCombo(view.resultSetCombo, results);
			resultSetPresenter.getModel().addModelChangeListener(() -> generateGraph(true));
		}
	}

}
