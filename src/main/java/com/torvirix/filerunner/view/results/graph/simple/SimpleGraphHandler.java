/*
 * Builds the settings pane and chart for the simple graph types. present adds combos for the
 * x-axis, y-axis and identifier columns, plus draw and fullscreen buttons and a legend checkbox.
 * Combo changes and both buttons lead to drawChartLineOrPoints. That method turns the chosen
 * columns into a JFreeChart, created through a background runner: XY charts for LINE and POINTS,
 * category datasets for the other types. It then sorts and caps the legend, records the choices in
 * a static GraphManager and puts the chart in the panel. The next present call with draw set reads
 * those records back to preselect the combos, and a GraphControl per call keeps the checkbox
 * states in config.
 */
package com.torvirix.filerunner.view.results.graph.simple;

import static com.siggemannen.core.ListUtils.in;

import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ValueHolder;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.graph.GraphHandler;
import com.torvirix.filerunner.view.results.graph.GraphHandler.VALUE_TYPE;
import com.torvirix.filerunner.view.results.graph.GraphParameterUtils;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.GraphSettingValue;
import com.torvirix.filerunner.view.results.graph.GraphType;
import com.torvirix.filerunner.view.results.graph.GraphUtils;
import com.torvirix.filerunner.view.results.graph.GraphView;
import com.torvirix.filerunner.view.results.graph.IGraphHandler;
import com.torvirix.filerunner.view.results.graph.IGraphSetting;
import com.torvirix.filerunner.view.results.graph.ResultSetTableXYWrapper;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.Binder.Presenter;
import com.siggemannen.binding.ChangeListener;
import com.siggemannen.core.MapBuilder;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingSupplier;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.util.TableOrder;
import org.jfree.data.category.CategoryToPieDataset;

public class SimpleGraphHandler implements IGraphHandler {

    private static final String SIMPLE_GRAPH_SHOW_LEGEND = "simpleGraph.showLegend";
    private static final String GRAPH_SHOW_FILTERED = "graph.showFiltered";
    /**
     * At most this many legend items are kept. When the plot reports this many or more, a trailing
     * "..." item is appended after the kept ones.
     */
    private static final int MAX_LEGENDS = 200;
    private static final Color GRIDLINES = Color.GRAY;
    static final String XAXIS = "XAXIS";
    static final String YAXIS = "YAXIS";
    static final String IDENTIFIER = "IDENTIFIER";
    /**
     * COLUMN_TYPE, ID and LABEL are the type and map keys that getValueFromColumn writes and
     * getItemFromValue reads back. Each column becomes one map holding its index under ID and its
     * label under LABEL.
     */
    public static final String COLUMN_TYPE = "COLUMN";
    public static final String ID = "ID";
    public static final String LABEL = "LABEL";
    /**
     * Static, so one store is shared by every handler instance. It is written after each chart
     * that is drawn and read in present to restore earlier selections.
     */
    private static final GraphManager STORER = new GraphManager();

    @Override
    public void present(GraphView view, GraphType graphType, List<GraphResult> results, GraphResult resultSetChosen, boolean draw) {
        // Both panels are emptied first, so repeated present calls replace the controls and the
        // chart instead of stacking them.
        JPanel container = view.getSettingsPane();
        container.removeAll();
        view.getGraphpanel().removeAll();
        List<TextListItem<Integer>> columns = getColumns(resultSetChosen.getResultSet());
        Presenter<TextListItem<Integer>> x;
        // RING gets no x-axis combo. A plain presenter holding IGraphSetting.EMPTY_VALUE stands in
        // for it, so the draw calls still receive an x value.
        if (in(graphType, GraphType.RING)) {
            x = Binder.defaultValue(IGraphSetting.EMPTY_VALUE);
        } else {
            // The flag passed here is true only for PIE, BAR, STACKED and STACKEDAREA. For the
            // y-axis combo it is always false, and for the identifier combo it is true only for
            // LINE and POINTS.
            x = GraphParameterUtils.addColumnCombo(container, "x-axis", columns, in(graphType, GraphType.PIE, GraphType.BAR, GraphType.STACKED, GraphType.STACKEDAREA));
        }
        // zz refers to the same presenter as x, and it is the one the drawing lambdas below read
        // at the time they run.
        Presenter<TextListItem<Integer>> zz = x;
        Presenter<TextListItem<Integer>> y = GraphParameterUtils.addColumnCombo(container, "y-axis", columns, false);
        Presenter<TextListItem<Integer>> identifier = GraphParameterUtils.addColumnCombo(container, "Identifier", columns, in(graphType, GraphType.LINE, GraphType.POINTS));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton drawGraph = new JButton("Display graph", IconUtils.getSmallIcon("location.png"));
        JButton fullscreen = new JButton("Fullscreen", IconUtils.getSmallIcon("tv.png"));
        JCheckBox ch = new JCheckBox("Show legend");
        JCheckBox filtered = new JCheckBox("Show filtered");
        buttons.add(drawGraph);
        buttons.add(fullscreen);
        buttons.add(ch);

        container.add(buttons);


        // Both checkboxes start from config values, and each defaults to true when the key is
        // unset.
        GraphControl gc = new GraphControl(ch, filtered, ConfigHandler.getConfig().getBooleanConfigValue(SIMPLE_GRAPH_SHOW_LEGEND, true), ConfigHandler.getConfig().getBooleanConfigValue(GRAPH_SHOW_FILTERED, true));
        // Each click opens a new frame and draws a fresh chart from the combo values current at
        // that moment. Drawing rebinds the legend checkbox, so afterwards the checkbox acts on
        // this fullscreen chart.
        fullscreen.addActionListener(l -> {
            JMemoryFrame jf = new JMemoryFrame("Fullscreen graph", "SimpleGraph");
            JPanel gv = new JPanel();
            gv.setLayout(new BorderLayout());
            // The frame is maximised only when it has no size restored from settings.
            if (!jf.isSizeSetFromSettings()) {
                jf.setExtendedState(JFrame.MAXIMIZED_BOTH);
            }
            jf.getContentPane().setLayout(new BorderLayout());
            jf.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    jf.dispose();
                }
            });
            drawChartLineOrPoints(gv, resultSetChosen, zz.getValue(), y.getValue(), identifier.getValue(), graphType, gc);
            jf.getContentPane().add(gv, BorderLayout.CENTER);
            jf.setVisible(true);
        });
        container.revalidate();
        // invokeLater defers the draw to a later pass of the Swing event thread instead of running
        // it inside the click handler.
        drawGraph.addActionListener(l -> SwingUtilities.invokeLater(() -> drawChartLineOrPoints(view.getGraphpanel(), resultSetChosen, zz.getValue(), y.getValue(), identifier.getValue(), graphType, gc)));
        if (draw) {
            // Looks up settings stored earlier for this result set and graph type. graphType may
            // be null, hence ofNullable.
            Optional<ISimpleGraphSetting> prev = STORER.loadPrevious(resultSetChosen, Optional.ofNullable(graphType));
            if (prev.isPresent()) {
                SimpleGraphSetting gs = (SimpleGraphSetting) prev.get();
                // Throughout this class -1 means "no column", so only real column indexes are
                // selected. These selections happen before the change listener below is
                // registered, so restoring them does not trigger a draw; the explicit draw at the
                // end of present covers that.
                if (gs.getX().getValue() > -1) {
                    ((JComboBox<TextListItem<Integer>>) x.getBound()).setSelectedItem(gs.getX());
                }
                if (gs.getY().getValue() > -1) {
                    ((JComboBox<TextListItem<Integer>>) y.getBound()).setSelectedItem(gs.getY());
                }

                if (gs.getIdentifier().getValue() > -1) {
                    ((JComboBox<TextListItem<Integer>>) identifier.getBound()).setSelectedItem(gs.getIdentifier());
                }
            }


        }

        // One listener serves all three combos and the filter checkbox. Each change schedules a
        // full redraw when okToGraph allows it.
        ChangeListener cl = () -> {
            if (this.okToGraph(resultSetChosen, view)) {
                SwingUtilities.invokeLater(() -> drawChartLineOrPoints(view.getGraphpanel(), resultSetChosen, zz.getValue(), y.getValue(), identifier.getValue(), graphType, gc));
            }
        };

        if (x != null) {
            x.getModel().addModelChangeListener(cl);
        }
        y.getModel().addModelChangeListener(cl);
        identifier.getModel().addModelChangeListener(cl);
        // The filter flag is updated before redrawing so the new draw sees the updated state.
        filtered.addActionListener(e -> {
            gc.setToggleFilter();
            cl.changed();
        });
        // The first draw runs only if the y column is numeric or a date, and the x column is
        // either unset or numeric or a date. For example, choosing a text column for y skips the
        // first draw.
        if (draw && isValid(resultSetChosen, graphType, zz.getValue(), y.getValue(), x.getValue())) {
            if (this.okToGraph(resultSetChosen, view)) {
                SwingUtilities.invokeLater(() -> drawChartLineOrPoints(view.getGraphpanel(), resultSetChosen, zz.getValue(), y.getValue(), identifier.getValue(), graphType, gc));
            }
        }

    }

    /**
     * Decodes the column maps written by getValueFromColumn. A null value or an empty list gives
     * an empty list. Each map must hold a Number under ID, otherwise the cast or the intValue call
     * throws.
     */
    public static List<TextListItem<Integer>> getItemFromValue(GraphSettingValue v) {
        if (v == null) {
            return Collections.EMPTY_LIST;
        }
        List<Map<String, Object>> m = v.getValues();
        if (m.size() == 0) {
            return Collections.EMPTY_LIST;
        }

        List<TextListItem<Integer>> l = new ArrayList<>();
        for (Map<String, Object> map : m) {

            String label = (String) map.get(LABEL);
            Integer id = ((Number) map.get(ID)).intValue();
            l.add(new TextListItem<>(id, label));
        }
        return l;
    }

    public static GraphSettingValue getValueFromColumn(String name, TextListItem<Integer> column) {
        return getValueFromColumn(name, Arrays.asList(column));
    }

    /**
     * Writes one ID/LABEL map per column, in list order, so getItemFromValue can rebuild the same
     * items.
     */
    public static GraphSettingValue getValueFromColumn(String name, List<TextListItem<Integer>> columns) {
        GraphSettingValue value = new GraphSettingValue();
        value.setType(COLUMN_TYPE);
        value.setName(name);
        List<Map<String, Object>> lm = new ArrayList<>();
        for (TextListItem<Integer> column : columns) {
            MapBuilder<String, Object> m = new MapBuilder<>();
            m.append(ID, column.getValue()).append(LABEL, column.getLabel()).build();
            lm.add(m.build());
        }
        value.setValues(lm);
        return value;
    }

    /**
     * -1 means no column was chosen and counts as not numeric. Otherwise the column's field type
     * is mapped through VALUE_TYPE.
     */
    private static boolean isNumber(IResultSetTable resultSet, TextListItem<Integer> col) {
        int col1 = col.getValue();

        if (col1 == -1) {
            return false;
        }
        VALUE_TYPE xType = GraphHandler.VALUE_TYPE.getFromType(resultSet.getFieldType(col1));
        if (xType == GraphHandler.VALUE_TYPE.NUMBER) {
            return true;
        }
        return false;
    }

    private static boolean isDate(IResultSetTable resultSet, TextListItem<Integer> col) {
        int col1 = col.getValue();
        if (col1 == -1) {
            return false;
        }
        VALUE_TYPE xType = GraphHandler.VALUE_TYPE.getFromType(resultSet.getFieldType(col1));
        if (xType == GraphHandler.VALUE_TYPE.DATE) {
            return true;
        }
        return false;
    }

    /**
     * A draw is valid only with a graph type and a y column that is numeric or a date. The x
     * column may be unset, but if it is set it must also be numeric or a date.
     */
    private boolean isValid(GraphResult resultSetChosen, GraphType gt, TextListItem<Integer> xName, TextListItem<Integer> yName, TextListItem<Integer> zName) {
        IResultSetTable resultSet = resultSetChosen.getResultSet();
        if (gt == null) {
            return false;
        }
        if (yName.getValue() == -1) {
            return false;
        }
        if (!isNumber(resultSet, yName) && !isDate(resultSet, yName)) {
            return false;
        }
        if (xName.getValue() != -1) {
            if (!isNumber(resultSet, xName) && !isDate(resultSet, xName)) {
                return false;
            }
        }
        return true;
    }

    private void drawChartLineOrPoints(JPanel graphpanel, GraphResult res, TextListItem<Integer> xName,
                                       TextListItem<Integer> yName, TextListItem<Integer> zName, GraphType type, GraphControl control) {
        // The panel is cleared first, so an error message or a new chart replaces the previous
        // chart rather than sitting beside it.
        graphpanel.removeAll();
        graphpanel.revalidate();
        graphpanel.repaint();

        IResultSetTable resultSet = res.getResultSet();
        // Receives the chart from the background runner. A null value after a run is treated as
        // failure, and drawing stops.
        final ValueHolder<JFreeChart> CHART_CONSUMER = new ValueHolder<>();
        if (this.isXYTypeOfGraph(type)) {

            // Create line with or without lines using the wrapper
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(type == GraphType.LINE, true);
            // With no identifier (-1) the wrapper is built from x and y alone. Otherwise the
            // identifier column is passed as well.
            ResultSetTableXYWrapper xy = createWrapperFromSettings(xName, yName, zName, resultSet);
            // Check types
            if (!in(xy.getxType(), VALUE_TYPE.NUMBER, VALUE_TYPE.DATE) || !in(xy.getyType(), VALUE_TYPE.NUMBER, VALUE_TYPE.DATE)) {
                this.displayError(graphpanel, "X-axis & y-axis must be a number or a date");
                return;
            }
            // A numeric x gives a scatter plot. A date x gives a time-series chart whose tooltips
            // use the shared date format. Unlike the numeric branch, a failed time-series draw
            // returns without showing an error message.
            if (xy.getxType() == VALUE_TYPE.NUMBER) {
                this.executeGraphInBackground(() -> ChartFactory.createScatterPlot(null, xName.getLabel(), yName.getLabel(), xy), CHART_CONSUMER);
                if (CHART_CONSUMER.getValue() == null) {
                    this.displayError(graphpanel, "Error while drawing");
                    return;
                }

                renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
            } else if (xy.getxType() == VALUE_TYPE.DATE) {
                this.executeGraphInBackground(() -> ChartFactory.createTimeSeriesChart(null, xName.getLabel(), yName.getLabel(), xy), CHART_CONSUMER);
                if (CHART_CONSUMER.getValue() == null) {
                    return;
                }
                renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator("{0}: ({1}, {2})",
                        GraphUtils.DEFAULT_DATE_FORMAT, GraphUtils.DEFAULT_DATE_FORMAT));
            }

            // The renderer built above replaces the one the factory installed, so the line and
            // shape choice and the tooltips take effect.
            CHART_CONSUMER.getValue().getXYPlot().setRenderer(renderer);

        } else {
            // Category charts need an identifier column

            if (zName.getValue() == -1) {

                this.displayError(graphpanel, "Identifier value must be selected");
                return;

            }
            // Category charts accept only a numeric y column, whereas the XY branch also allows
            // dates. An unset y column skips this check.
            if (yName.getValue() != -1 && GraphHandler.VALUE_TYPE.getFromType(resultSet.getFieldType(yName.getValue())) != GraphHandler.VALUE_TYPE.NUMBER) {

                this.displayError(graphpanel, "Y-value must be a number");
                return;

            }
            // Every category type builds the same dataset from x, y and identifier. Only the
            // JFreeChart factory method differs.
            if (type == GraphType.BAR) {
                this.executeGraphInBackground(() -> ChartFactory.createBarChart(null, xName.getLabel(), yName.getLabel(),
                        ResultSetTableXYWrapper.createDataset(resultSet, xName.getValue(), yName.getValue(), zName.getValue())), CHART_CONSUMER);
            } else if (type == GraphType.AREA) {
                this.executeGraphInBackground(() -> ChartFactory.createAreaChart(null, xName.getLabel(), yName.getLabel(),
                        ResultSetTableXYWrapper.createDataset(resultSet, xName.getValue(), yName.getValue(), zName.getValue())), CHART_CONSUMER);
            } else if (type == GraphType.STACKEDAREA) {
                this.executeGraphInBackground(() -> ChartFactory.createStackedAreaChart(null, xName.getLabel(), yName.getLabel(),
                        ResultSetTableXYWrapper.createDataset(resultSet, xName.getValue(), yName.getValue(), zName.getValue())), CHART_CONSUMER);
            } else if (type == GraphType.STACKED) {
                this.executeGraphInBackground(() -> ChartFactory.createStackedBarChart(null, xName.getLabel(), yName.getLabel(),
                        ResultSetTableXYWrapper.createDataset(resultSet, xName.getValue(), yName.getValue(), zName.getValue())), CHART_CONSUMER);
            } else if (type == GraphType.PIE) {
                // Without an x column a single pie is drawn from row 0 of the dataset. With an x
                // column, one pie is drawn per dataset row.
                if (xName.getValue() == -1) {
                    this.executeGraphInBackground(() -> ChartFactory.createPieChart(null, new CategoryToPieDataset(ResultSetTableXYWrapper.createDataset(resultSet, xName.getValue(), yName.getValue(), zName.getValue()), TableOrder.BY_ROW, 0)), CHART_CONSUMER);
                } else {
                    this.executeGraphInBackground(() -> ChartFactory.createMultiplePieChart(null,
                            ResultSetTableXYWrapper.createDataset(resultSet, xName.getValue(), yName.getValue(), zName.getValue()), TableOrder.BY_ROW, true, true, false), CHART_CONSUMER);
                }
            } else if (type == GraphType.RING) {

                // Like the single pie, the ring shows only row 0 of the dataset.
                this.executeGraphInBackground(() -> ChartFactory.createRingChart(null, new CategoryToPieDataset(ResultSetTableXYWrapper.createDataset(resultSet, xName.getValue(), yName.getValue(), zName.getValue()), TableOrder.BY_ROW, 0), true, true, false), CHART_CONSUMER);
            }
        }
        // No chart was produced, either because a factory failed or because the type matched no
        // branch, so there is nothing to style or store.
        if (CHART_CONSUMER.getValue() == null) {
            graphpanel.revalidate();
            return;
        }
        JFreeChart x = CHART_CONSUMER.getValue();
        Plot p = x.getPlot();
        p.setBackgroundPaint(Color.WHITE);

        LegendItemCollection coll = p.getLegendItems();
        List<LegendItem> items = new ArrayList<>();
        // Stays true while every legend label parses as a number
        boolean d = true;
        // Also decides how the legend is sorted. The flag d stays true only while every examined
        // label parses as a double.
        for (int ix = 0; ix < Math.min(MAX_LEGENDS, coll.getItemCount()); ix++) {
            LegendItem e = coll.get(ix);
            try {
                // The parsed value is discarded; only a thrown exception matters here. For
                // example, labels "10" and "2" sort numerically as 2, 10, while labels "b" and "A"
                // fall back to case-insensitive order, A then b.
                getDoubleFromString(e);
            } catch (Exception ex) {
                d = false;
            }

            // Items labelled "-" are rebuilt from their label, description, tooltip, URL, shape,
            // fill paint, outline stroke and outline paint. Properties outside that list are not
            // carried into the new item.
            if ("-".equals(e.getLabel())) {
                e = new LegendItem("-", "-".equals(e.getDescription()) ? "-" : e.getDescription(),
                        "-".equals(e.getToolTipText()) ? "-" : e.getToolTipText(), e.getURLText(),
                        e.getShape(), e.getFillPaint(), e.getOutlineStroke(), e.getOutlinePaint());
            }
            items.add(e);
        }


        if (d) {
            Collections.sort(items, Comparator.comparing(this::getDoubleFromString));
        } else {
            Collections.sort(items, Comparator.comparing(this::getFromString));
        }
        // This compares the full count, so a plot with 250 items shows 200 sorted items followed
        // by "...".
        if (coll.getItemCount() >= MAX_LEGENDS) {
            items.add(new LegendItem("..."));
        }
        LegendItemCollection lex = new LegendItemCollection();
        items.forEach(lex::add);

        // Fixed legend items replace the plot's own legend. Pie and ring plots are neither XYPlot
        // nor CategoryPlot, so they keep their unsorted legend and default gridlines.
        if (p instanceof XYPlot) {
            XYPlot xyPlot = (XYPlot) p;

            xyPlot.setDomainGridlinePaint(GRIDLINES);
            xyPlot.setRangeGridlinePaint(GRIDLINES);
            xyPlot.setFixedLegendItems(lex);
        } else if (p instanceof CategoryPlot) {
            CategoryPlot cp = (CategoryPlot) p;

            cp.setDomainGridlinePaint(GRIDLINES);
            cp.setRangeGridlinePaint(GRIDLINES);
            cp.setFixedLegendItems(lex);
        }
        // Settings are stored only after a chart exists, so a failed draw leaves the earlier
        // stored choice in place.
        ISimpleGraphSetting gs = this.createGraphSetting(xName, yName, zName, type, res);
        STORER.store(gs);

        // The legend starts from the checkbox state.
        x.getLegend().setVisible(control.legend.isSelected());
        // The toggle flips the legend instead of reading the checkbox. It stays in step only
        // because the legend was just set from the checkbox state.
        control.setToggleVisibility(() -> x.getLegend().setVisible(!x.getLegend().isVisible()));
        // The second argument turns on off-screen buffering in ChartPanel.
        ChartPanel panel = new ChartPanel(x, true);
        JScrollPane js = new JScrollPane(panel);
        panel.setPreferredSize(new Dimension(100, 200));
        js.setPreferredSize(new Dimension(300, 400));
        graphpanel.add(js, BorderLayout.CENTER);
        graphpanel.revalidate();
    }

    /**
     * Unset (-1) columns are not written, so the setting keeps its own defaults for them. The
     * restore step in present checks each value against -1.
     */
    private ISimpleGraphSetting createGraphSetting(TextListItem<Integer> xName, TextListItem<Integer> yName,
                                                   TextListItem<Integer> zName, GraphType type, GraphResult res) {
        SimpleGraphSetting gs = new SimpleGraphSetting();
        gs.setResultSet(res);
        gs.setGraphType(type);
        if (xName.getValue() != -1) {
            gs.setX(xName);

        }
        if (yName.getValue() != -1) {
            gs.setY(yName);
        }
        if (zName.getValue() != -1) {
            gs.setIdentifier(zName);
        }
        return gs;
    }

    /**
     * The supplier runs through UIBackgroundRunner with a cancellable progress dialog. The
     * consumer, here the chart ValueHolder, receives the result.
     */
    private <T> void executeGraphInBackground(ThrowingSupplier<T> supplier, ThrowingConsumer<T> consumer) {
        UIBackgroundRunner.execute(
                new UIOptionBuilderSupplier<>(supplier, consumer).title("Generating graph",
                        "The graph is being generated", "Cancel generation").build());

    }

    /**
     * Serves both as the numeric probe and as the sort key. Double.valueOf throws
     * NumberFormatException for a label such as "abc", which is why the sort uses it only when
     * every label parsed.
     */
    private Double getDoubleFromString(LegendItem s) {
        String legend = s.getLabel();
        return Double.valueOf(legend);
    }


    /**
     * Lowercasing gives a case-insensitive alphabetical order for non-numeric legends.
     */
    private String getFromString(LegendItem s) {
        return s.getLabel().toLowerCase();
    }

    private ResultSetTableXYWrapper createWrapperFromSettings(TextListItem<Integer> xName, TextListItem<Integer> yName,
                                                              TextListItem<Integer> zName, IResultSetTable resultSet) {
        ResultSetTableXYWrapper xy = null;
        if (zName.getValue() == -1) {
            xy = new ResultSetTableXYWrapper(resultSet, xName.getValue(), yName.getValue());
        } else {
            xy = new ResultSetTableXYWrapper(resultSet, xName.getValue(), yName.getValue(), zName.getValue());

        }
        return xy;
    }

    private boolean isXYTypeOfGraph(GraphType type) {
        return in(type, GraphType.LINE, GraphType.POINTS);
    }


    /**
     * Nothing is released here. STORER is static and outlives the handler.
     */
    @Override
    public void close() throws IOException {

    }

    /**
     * One GraphControl is created per present call. It holds both checkboxes, sets them to the
     * config-derived start values, and owns the current legend listener so each draw can swap it.
     */
    private class GraphControl {

        private final JCheckBox legend;
        private final boolean initialLegend;
        private boolean actualLegend;
        private final JCheckBox filtered;
        private final boolean initialFilter;
        private boolean actualFilter;
        /**
         * This is null until the first chart is drawn, and removing a null listener from a Swing
         * button does nothing.
         */
        private ActionListener legendListener;

        GraphControl(JCheckBox showLegend, JCheckBox filtered, boolean initialValue, boolean initialFilter) {

            this.legend = showLegend;
            this.filtered = filtered;
            this.initialLegend = initialValue;
            this.actualLegend = initialValue;
            this.initialFilter = initialFilter;
            this.actualFilter = initialFilter;
            showLegend.setSelected(initialValue);
            filtered.setSelected(initialFilter);
        }

        /**
         * Replaces the legend listener with one that toggles the chart legend through r, then
         * writes the checkbox state to config.
         */
        private void setToggleVisibility(Runnable r) {
            // Removing the old listener first keeps a single toggle attached. Without this, two
            // draws would leave two listeners, and a click would flip the legend twice, leaving it
            // unchanged.
            this.legend.removeActionListener(legendListener);
            legendListener = a -> {
                r.run();
                actualLegend = this.legend.isSelected();
                ConfigHandler.getConfig().setConfigValue(SIMPLE_GRAPH_SHOW_LEGEND, actualLegend);
            };
            this.legend.addActionListener(legendListener);

        }

        /**
         * Sets the stored filter flag from the checkbox and writes it to config.
         */
        private void setToggleFilter() {
            // Runs after the click has already changed the checkbox, so the value read is the new
            // state.
            actualFilter = this.filtered.isSelected();
            ConfigHandler.getConfig().setConfigValue(GRAPH_SHOW_FILTERED, actualFilter);

        }
    }

}
