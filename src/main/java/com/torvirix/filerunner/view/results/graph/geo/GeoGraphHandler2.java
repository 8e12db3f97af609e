/*
 * Builds a map view for a chosen result set: a settings pane with one or more configuration cards,
 * a row-window browser and a timed player, plus a map that draws waypoints, trips or heat layers.
 * present() wires the Swing controls. Edits to the row fields, row display, Filtered box or card
 * models go through getSettings into a GeoDisplaySettings and on to drawGeoPoints, which either
 * refills the existing painter or builds a new JXMapKit. Play mode schedules steps on a
 * single-thread scheduler; each step hops back to the event thread and calls advanceForward to
 * shift the row window. The instance keeps the painter, last centre, position label, player and
 * card counter across calls, and close() clears them; MANAGER and both tile factories are static
 * and shared by every instance.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ValueHolder;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.core.HintTextField;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.RegExFilter;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.ResultSetTableModel;
import com.torvirix.filerunner.view.results.graph.GraphHandler;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.GraphType;
import com.torvirix.filerunner.view.results.graph.GraphView;
import com.torvirix.filerunner.view.results.graph.IGraphHandler;
import com.torvirix.filerunner.view.results.graph.geo.options.FromToGeo;
import com.torvirix.filerunner.view.results.graph.geo.options.GeoType;
import com.torvirix.filerunner.view.results.graph.geo.options.IGeoSetting;
import com.siggemannen.binding.ADocumentAdapter;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ChangeListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.PlainDocument;

import org.jdesktop.swingx.JXLabel;
import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.VirtualEarthTileFactoryInfo;
import org.jxmapviewer.input.PanKeyListener;
import org.jxmapviewer.viewer.AbstractTileFactory;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.DefaultWaypoint;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.TileFactoryInfo;
import org.jxmapviewer.viewer.Waypoint;

/**
 * Draws geo data, heat map data and such
 */
public class GeoGraphHandler2 implements IGraphHandler {

	/**
	 * Static, so the last settings type, last play speed and stored settings survive from one
	 * present call to the next and across handler instances.
	 */
	private static final GeoManager MANAGER = new GeoManager();
	/**
	 * Painter of the map embedded in the graph panel. While it is non-null, drawGeoPoints refills
	 * it instead of building a new map; it is set to null when a geoset is invalid and by close.
	 */
	private GeoPainter sp;
	/**
	 * Centre last applied on a refill; the map is recentred only when the first waypoint's
	 * position differs from this.
	 */
	private GeoPosition lastcenter = null;
	/**
	 * Built once when the class loads, each with 8 tile-loading threads, and shared by every map
	 * this class creates.
	 */
	public static final DefaultTileFactory TILE_DEFAULT = createDefaultTileFactory();
	public static final DefaultTileFactory TILE_SAT = createDefaultSatFactory();
	/**
	 * Config key that persists the Filtered checkbox; it defaults to true when unset.
	 */
	private static final String GRAPH_SHOW_FILTERED = "geograph.showFiltered";

	@Override
	public void present(GraphView view, GraphType graphType,
			List<GraphResult> results, GraphResult resultSetChosen,
			boolean draw) {
		Container container = view.getSettingsPane();
		// Clearing both panes and calling close first stops any previous player's scheduler and
		// drops the old painter, so it is not refilled for the new result set.
		container.removeAll();
		view.getGraphpanel().removeAll();
		try {
			close();
		} catch (IOException e1) {
		}

		// Without a result set nothing else is built and the settings pane stays empty.
		if (resultSetChosen.getResultSet() == null) {
			return;
		}

		JPanel cardPanel = new JPanel();
		CardLayout cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		container.add(cardPanel);

		List<Geoset2> geosets = new ArrayList<>();

		// Reloads the settings stored for this result set, falling back on the last used type, so
		// presenting the same data again restores the earlier configuration.
		Optional<IGeoSetting> previous = MANAGER.loadPrevious(resultSetChosen,
				Optional.ofNullable(MANAGER.getLastType()));
		// The card id comes from aix and only needs to be unique within cardPanel, because
		// CardLayout.show finds cards by this id.
		Geoset2 geoset = new Geoset2(cardPanel, results, resultSetChosen, previous,
				String.valueOf(aix.getAndIncrement()), MANAGER);
		geosets.add(geoset);

		JButton drawGraph = new JButton("Display graph",
				IconUtils.getSmallIcon("location.png"));
		JButton fullScreen = new JButton("Full screen",
				IconUtils.getSmallIcon("tv.png"));
		JButton addGraph = new JButton("Add graph");
		JButton removeGraph = new JButton("Remove graph");
		JButton previousGraph = new JButton("< Previous graph");
		// Zero-based index of the visible card; the combo shows one-based numbers.
		ValueHolder<Integer> current = new ValueHolder<>(0);
		JComboBox<Integer> openGraph = new JComboBox<>();
		openGraph.setRenderer(new LabelledCellRenderer());
		JButton nextGraph = new JButton("> Next graph");
		// For example, with 3 geosets and current = 2, next is disabled, previous is enabled and
		// remove is enabled. Rebinding the combo then reselects the current index.
		Runnable syncButtons = () -> {
			nextGraph.setEnabled(current.getValue() < geosets.size() - 1);
			previousGraph.setEnabled(current.getValue() > 0);
			removeGraph.setEnabled(geosets.size() > 1);
			rebindGeoSets(geosets, openGraph, current);
		};
		syncButtons.run();
		openGraph.addActionListener(al -> {
			// Combo items run from 1 to n, so subtracting 1 gives the list index.
			Integer selectedItem = ((Integer) openGraph.getSelectedItem()) - 1;
			cardLayout.show(cardPanel, geosets.get(selectedItem).getId());
			current.accept(selectedItem);
			syncButtons.run();
		});
		nextGraph.addActionListener(a -> {
			// Keeps the index within the last card; the previous handler below guards index 0 the
			// same way.
			if (current.getValue() + 1 >= geosets.size()) {
				return;
			}
			current.accept(current.getValue() + 1);
			String id = geosets.get(current.getValue()).getId();
			cardLayout.show(cardPanel, id);
			syncButtons.run();
		});
		previousGraph.addActionListener(a -> {
			if (current.getValue() - 1 < 0) {
				return;
			}
			current.accept(current.getValue() - 1);
			String id = geosets.get(current.getValue()).getId();
			cardLayout.show(cardPanel, id);
			syncButtons.run();
		});

		JPanel jp = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jp.add(addGraph);
		jp.add(removeGraph);
		jp.add(previousGraph);
		jp.add(openGraph);
		jp.add(nextGraph);
		jp.add(fullScreen);
		jp.add(drawGraph);
		container.add(jp);

		JPanel jpBrowser = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JCheckBox filtered = new JCheckBox("Filtered");
		filtered.setSelected(
				ConfigHandler.getConfig().getBooleanConfigValue(GRAPH_SHOW_FILTERED, true));
		// The checkbox state is written to config as soon as it is toggled.
		filtered.addActionListener(al -> ConfigHandler.getConfig()
				.setConfigValue(GRAPH_SHOW_FILTERED, filtered.isSelected()));
		JLabel info = new JLabel("Display rows between");
		JButton back = new JButton("<-");
		JTextField from = new HintTextField("Display rows from");
		from.setText("1");
		PlainDocument doc = (PlainDocument) from.getDocument();
		// Digits only, because getSettings parses these fields with Integer.valueOf.
		doc.setDocumentFilter(new RegExFilter("\\d+"));
		from.setPreferredSize(
				new Dimension(50, from.getPreferredSize().height));

		JLabel between = new JLabel("-");
		JTextField to = new HintTextField("Display rows to");
		// The initial window covers every row, from 1 to the row count.
		to.setText(resultSetChosen.getResultSet().getRowCount() + "");
		PlainDocument doc2 = (PlainDocument) to.getDocument();
		doc2.setDocumentFilter(new RegExFilter("\\d+"));
		to.setPreferredSize(new Dimension(50, to.getPreferredSize().height));
		JButton forward = new JButton("->");
		JComboBox<RowDisplayType> rowDisplay = new JComboBox<>();
		Binder.bindToCombo(rowDisplay, Arrays.asList(RowDisplayType.values()));
		rowDisplay.setRenderer(new LabelledCellRenderer());

		jpBrowser.add(filtered);
		jpBrowser.add(info);
		jpBrowser.add(back);
		jpBrowser.add(from);
		jpBrowser.add(between);
		jpBrowser.add(to);
		jpBrowser.add(forward);
		jpBrowser.add(rowDisplay);

		JLabel trail = new JLabel("Trail X rows");
		JTextField lagNumber = new JTextField("0");
		lagNumber.setPreferredSize(
				new Dimension(50, lagNumber.getPreferredSize().height));
		PlainDocument doc3 = (PlainDocument) lagNumber.getDocument();
		doc3.setDocumentFilter(new RegExFilter("\\d+"));
		// Set while the from field is rewritten, so its document listener skips the redraw and
		// only the following change to the to field triggers one. Without it, a redraw would run
		// on a half-updated window.
		AtomicBoolean suspend = new AtomicBoolean(false);
		// Shared with Player, and read by cl as the play-mode flag.
		AtomicBoolean playing = new AtomicBoolean(false);
		JCheckBox focusOnPosition = new JCheckBox("Keep focus");
		focusOnPosition.setSelected(true);
		JCheckBox deleteDups = new JCheckBox("Remove dup geos");
		deleteDups.setSelected(true);

		JButton play = new JButton("Play");
		JComboBox<PlaySpeed> playSpeed = new JComboBox<>(PlaySpeed.values());
		playSpeed.setSelectedItem(MANAGER.getLastPlaySpeed());
		playSpeed.setRenderer(new LabelledCellRenderer());
		playSpeed.setMaximumRowCount(16);
		Player playa = new Player(playing, play, from, to, forward, back,
				resultSetChosen, lagNumber, filtered, suspend, playSpeed,
				rowDisplay, focusOnPosition, deleteDups);
		// Kept in a field so close can stop its scheduler.
		player = playa;
		back.addActionListener((e) -> {
			Optional<GeoDisplaySettings> gs = getSettings(playa, false, false);
			if (gs.isPresent() == false) {
				return;
			}
			GeoDisplaySettings ds = gs.get();
			// Stepping back keeps the window width. For example, 11–20 gives 1–10: newTo = 11 - 1
			// = 10 and newFrom = 11 - 9 - 1 = 1. Only newTo is checked, and newFrom is kept at 1 or
			// more.
			int newTo = ds.getFrom() - 1;
			int newFrom = Math.max(1, ds.getFrom() - (ds.getTo() - ds.getFrom()) - 1);
			if (newTo <= 0) {
				return;
			}
			// The same suspend pattern as advanceForward: only the change to the to field redraws.
			suspend.set(true);
			from.setText(newFrom + "");
			suspend.set(false);
			to.setText(newTo + "");
		});
		forward.addActionListener((e) -> {
			advanceForward(resultSetChosen, playa, suspend);

		});

		play.addActionListener(playa);
		jpBrowser.add(play);
		jpBrowser.add(playSpeed);
		jpBrowser.add(trail);
		jpBrowser.add(lagNumber);
		jpBrowser.add(focusOnPosition);
		jpBrowser.add(deleteDups);
		positionLabel = new JXLabel();
		jpBrowser.add(positionLabel);

		container.add(jpBrowser);
		// Opens a separate map window, maximised unless a saved size exists. It draws with inFrame
		// false, so the shared painter is left alone and no settings are stored. The holder
		// receives the tile factory so the window's close handler can dispose it.
		fullScreen.addActionListener((l) -> {
			JMemoryFrame jf = new JMemoryFrame("Map", "Map");
			JPanel gv = new JPanel();
			gv.setLayout(new BorderLayout());
			if (jf.isSizeSetFromSettings() == false) {
				jf.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
			Optional<GeoDisplaySettings> displaySettings = getSettings(playa,
					true, false);
			ValueHolder<DefaultTileFactory> vh = new ValueHolder<>();
			jf.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					jf.dispose();
					vh.getOptionalValue().ifPresent(AbstractTileFactory::dispose);
				}
			});
			jf.getContentPane().add(gv);
			if (displaySettings.isPresent()) {
				// Deferred until after setVisible, so jf.getSize reflects the shown frame.
				SwingUtilities.invokeLater(() -> {
					drawGeoPoints(gv, resultSetChosen, geosets,
							displaySettings.get(), false, false, vh);
					gv.setSize(jf.getSize());
				});
			}
			jf.setVisible(true);

		});
		container.revalidate();

		// Redraws using the current fields, with forward true and play mode taken from the player
		// flag. changeManually also resets the split divider first.
		final ChangeListener cl = () -> getSettings(playa, true, playa.playing.get())
				.ifPresent(e -> graph(view, resultSetChosen, geosets, e, null));
		final ChangeListener changeManually = () -> {
			view.getJSplitPane1().setDividerLocation(-1);
			cl.changed();
		};
		// Skipped while suspend is set, so only the to update that follows it redraws.
		from.getDocument().addDocumentListener(new ADocumentAdapter() {
			@Override
			protected void setValueFromDocument(DocumentEvent e) {
				if (suspend.get() == true) {
					return;
				}
				cl.changed();
			}
		});
		to.getDocument().addDocumentListener(new ADocumentAdapter() {

			@Override
			protected void setValueFromDocument(DocumentEvent e) {
				if (suspend.get() == true) {
					return;
				}
				cl.changed();
			}
		});
		rowDisplay.addActionListener(l -> cl.changed());
		doc3.addDocumentListener(new ADocumentAdapter() {

			@Override
			protected void setValueFromDocument(DocumentEvent e) {
			}
		});
		// Only the first card is wired here; cards added later get the same listener in addGraph.
		geoset.addModelListener(changeManually);
		filtered.addActionListener((e) -> cl.changed());
		// force is true, so the large-data confirmation in drawGeoPoints is skipped.
		drawGraph.addActionListener((al) -> getSettings(playa, true, false)
				.ifPresent((x) -> SwingUtilities.invokeLater(() -> drawGeoPoints(
						view.getGraphpanel(), resultSetChosen, geosets, x, true,
						true, null))));

		addGraph.addActionListener((l) -> {

			// The new card starts from a copy of the last card's settings. For example, with 2
			// cards the new card copies card 2's settings and becomes current index 2.
			IGeoSetting geo = geosets.get(geosets.size() - 1).getSettings()
					.copy();

			Geoset2 e = new Geoset2(cardPanel, results, resultSetChosen,
					Optional.ofNullable(geo), String.valueOf(aix.getAndIncrement()), MANAGER);
			geosets.add(e);
			current.accept(geosets.size() - 1);
			cardLayout.show(cardPanel, e.getId());
			syncButtons.run();
			e.addModelListener(changeManually);
			view.getJSplitPane1().setDividerLocation(-1);
			view.revalidate();
			view.repaint();
			changeManually.changed();

		});
		removeGraph.addActionListener((l) -> {
			if (geosets.size() > 1) {
				// If the removed card was last, the previous one is shown. Otherwise the card that
				// shifted into the same index is shown. Example with 3 cards: removing index 2
				// leaves size 2, current equals size, so it becomes 1; removing index 0 keeps
				// current 0, which now holds the former second card.
				Geoset2 gs = geosets.remove(current.getValue().intValue());
				gs.removeSet();
				if (current.getValue() == geosets.size()) {
					current.accept(current.getValue() - 1);
					cardLayout.show(cardPanel,
							geosets.get(current.getValue()).getId());
				} else {
					current.accept(current.getValue());
					cardLayout.show(cardPanel,
							geosets.get(current.getValue()).getId());
				}
				view.getJSplitPane1().setDividerLocation(-1);
				view.revalidate();
				view.repaint();
				syncButtons.run();
			}
			// Runs even when only one card exists and nothing was removed.
			changeManually.changed();
		});
		// With draw set, the map is drawn at once with the initial window instead of waiting for a
		// change.
		if (draw) {
			getSettings(playa, true, false).ifPresent(e -> graph(view, resultSetChosen, geosets, e, null));
		}
	}

	private static DefaultTileFactory createDefaultSatFactory() {
		// Hybrid Virtual Earth tiles, with 8 loading threads like the default factory.
		TileFactoryInfo info = new VirtualEarthTileFactoryInfo(
				VirtualEarthTileFactoryInfo.HYBRID);
		DefaultTileFactory tileFactory = new DefaultTileFactory(info);
		tileFactory.setThreadPoolSize(8);
		return tileFactory;
	}

	private static DefaultTileFactory createDefaultTileFactory() {
		TileFactoryInfo info = new OSMTileFactoryInfo2();
		DefaultTileFactory tileFactory = new DefaultTileFactory(info);
		tileFactory.setThreadPoolSize(8);
		return tileFactory;
	}

	/**
	 * Items are 1..n; for example, 3 geosets give [1, 2, 3], and the selected index is the
	 * zero-based current.
	 */
	private void rebindGeoSets(List<Geoset2> geosets,
			JComboBox<Integer> openGraph, ValueHolder<Integer> current) {
		Binder.bindToCombo(openGraph, IntStream
				.range(1, geosets.size() + 1).mapToObj(u -> u).collect(Collectors.toList()), true);
		openGraph.setSelectedIndex(current.getValue());
	}

	/**
	 * With filtered set, the table must be a ResultSetTableModel, because the cast reads the
	 * sorter's view row count.
	 */
	private int getCountFromResultSet(IResultSetTable table,
			boolean filtered) {
		if (filtered == false) {
			return table.getRowCount();
		}
		ResultSetTableModel rstm = (ResultSetTableModel) table;
		return rstm.getSorter().getViewRowCount();
	}

	/**
	 * Moves the window forward by its width. For example, 1–10 gives newFrom = 11 and newTo = 10 +
	 * 10 - 1 + 1 = 20. It returns false when newFrom passes the row count, e.g. 21 with 15 rows,
	 * and Player uses that false to stop.
	 */
	private boolean advanceForward(GraphResult resultSetChosen, Player player,
			AtomicBoolean suspend) {
		// Always built in play mode, for both the forward button and player steps.
		Optional<GeoDisplaySettings> gs = getSettings(player, true, true);
		if (gs.isPresent() == false) {
			return false;
		}
		GeoDisplaySettings ds = gs.get();
		int newFrom = ds.getTo() + 1;
		int newTo = ds.getTo() + ds.getTo() - ds.getFrom() + 1;
		if (newFrom > getCountFromResultSet(resultSetChosen.getResultSet(), ds.isFiltered())) {
			return false;
		}
		suspend.set(true);
		player.from.setText(newFrom + "");
		suspend.set(false);
		player.to.setText(newTo + "");
		return true;
	}

	/**
	 * Empty when either row field is blank. A lag that fails to parse, such as an empty field,
	 * counts as 0.
	 */
	private Optional<GeoDisplaySettings> getSettings(Player player, boolean forward,
			boolean playMode) {
		if (player.from.getText().length() > 0
				&& player.to.getText().length() > 0) {
			int lag = 0;
			try {
				lag = Integer.valueOf(player.lagNumber.getText());
			} catch (Exception e) {
			}
			return Optional
					.of(new GeoDisplaySettings(Integer.valueOf(player.from.getText()),
							Integer.valueOf(player.to.getText()), lag, forward,
							playMode, player.filtered.isSelected(),
							(RowDisplayType) player.displayType
									.getSelectedItem(),
							player.focusOnPosition.isSelected(),
							player.deleteDups.isSelected()));

		}
		return Optional.empty();
	}

	/**
	 * Two nested invokeLater hops put the draw behind the events already queued when the inner
	 * task is posted.
	 */
	private void graph(GraphView view, GraphResult resultSetChosen,
			List<Geoset2> geosets, GeoDisplaySettings gs, Consumer<DefaultTileFactory> tileDisposer) {
		SwingUtilities.invokeLater(() -> {
			SwingUtilities.invokeLater(() -> {
				drawGeoPoints(view.getGraphpanel(), resultSetChosen, geosets,
						gs, true, false, tileDisposer);
			});
		});
	}

	public static boolean isNumber(IResultSetTable resultSet, int col1) {
		// -1 means no column, so the result is false.
		if (col1 == -1) {
			return false;
		}
		if (GraphHandler.VALUE_TYPE.getFromType(resultSet.getFieldType(col1)) == GraphHandler.VALUE_TYPE.NUMBER) {
			return true;
		}
		return false;
	}

	public static boolean isGeo(IResultSetTable resultSet, int col1) {
		// -1 means no column, so the result is false.
		if (col1 == -1) {
			return false;
		}
		if (GraphHandler.VALUE_TYPE.getFromType(resultSet.getFieldType(col1)) == GraphHandler.VALUE_TYPE.GEO) {
			return true;
		}
		return false;
	}

	void drawGeoPoints(JPanel view, GraphResult resultSetChosen, List<? extends Geoset2> geosets,
			GeoDisplaySettings displaySettings, boolean inFrame, boolean force,
			Consumer<DefaultTileFactory> disposer) {
		// Any invalid geoset shows an error and drops the painter, so the next valid draw builds a
		// fresh map.
		for (Geoset2 geoset : geosets) {
			if (geoset.getSettings().isValid() == false) {
				displayError(view,
						"Either latitude or longitude column is not a number type or latitude "
								+ "is same as longitude or heatmap value isn't defined correctly");
				sp = null;
				return;
			}
		}
		// Asks okToGraph only for an unforced in-panel draw outside play mode, with at least
		// 100000 rows, no heatmap set, and a window plus lag of at least 100000. For example, rows
		// 1–100000 with lag 0 give 99999 and no prompt, while 1–100001 gives 100000 and prompts.
		if ((force == false && inFrame == true)
				&& resultSetChosen.getResultSet().getRowCount() >= 100000 &&
				geosets.stream().anyMatch(
						gs -> gs.getType().filter(p -> p.equals(GeoType.HEATMAP)).isPresent())
						== false
				&& displaySettings.getTo() - displaySettings.getFrom()
				+ displaySettings.getLagNumber() >= 100000
				&& displaySettings.isPlayMode() == false
				&& okToGraph(resultSetChosen, view) == false) {
			return;
		}
		// Refill path: the painter is cleared and repopulated, keeping the map's zoom and position
		// unless the first waypoint moved.
		if (inFrame && sp != null) {
			sp.clear();
			getGeos(sp, geosets, displaySettings)
					.ifPresent(some -> GeoUtils.getPositionFromWaypoint(some)
							.ifPresent(cc -> {
								if (cc.equals(lastcenter) == false) {
									sp.setCenter(new DefaultWaypoint(cc));
									lastcenter = cc;
								}
							}));
		} else {

			// Build path, used for the first in-panel draw, full-screen windows and any draw after
			// the painter was dropped.
			JXMapKit mapViewer = new JXMapKit();
			mapViewer.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
			view.removeAll();
			if (view.getLayout() instanceof BorderLayout) {
				view.add(mapViewer, BorderLayout.CENTER);
			} else {
				view.add(mapViewer);
			}
			mapViewer.setSize(600, 400);
			mapViewer.setTileFactory(TILE_DEFAULT);
			if (disposer != null) {
				// Hands the factory to the caller, e.g. the full-screen window holder, for later
				// disposal.
				disposer.accept(TILE_DEFAULT);
			}

			// Converts pointer pixels to a geo position at the current zoom and shows it in
			// positionLabel. The null check covers the time after close clears the label.
			SelectionAdapter sa = new SelectionAdapter(mapViewer.getMainMap(), a -> {
				if (positionLabel != null) {
					positionLabel.setText("Position: " + TILE_DEFAULT.pixelToGeo(a,
							mapViewer.getMainMap().getZoom()));
				}
			});
			// This local painter shadows the field; it is stored below only for an in-panel map.
			GeoPainter sp = new GeoPainter(sa);
			Optional<Waypoint> some = getGeos(sp, geosets, displaySettings);
			mapViewer.getMainMap().addMouseListener(sa);
			mapViewer.getMainMap().addMouseMotionListener(sa);

			some.ifPresent(e -> GeoUtils.getPositionFromWaypoint(e).ifPresent(p -> {
				mapViewer.setCenterPosition(p);
				Set<GeoPosition> positions = new HashSet<>();
				positions.add(p);

			}));
			// With no waypoint to centre on, the map centres on latitude 0, longitude 0.
			if (!some.isPresent()) {
				GeoPosition geoPosition = new GeoPosition(0, 0);
				mapViewer.setCenterPosition(geoPosition);
				Set<GeoPosition> positions = new HashSet<>();
				positions.add(geoPosition);

			}

			mapViewer.getMainMap().addKeyListener(
					new PanKeyListener(mapViewer.getMainMap()));

			mapViewer.getMainMap().setOverlayPainter(sp);
			if (inFrame) {
				mapViewer.setZoom(18);
			} else {
				mapViewer.setZoom(17);
				SwingUtilities
						.invokeLater(() -> mapViewer.getMainMap().setCenter(
								mapViewer.getMainMap().convertGeoPositionToPoint(
										new GeoPosition(0, 0))));
			}

			// Only the first in-panel map becomes the reusable painter; full-screen maps never
			// replace it.
			if (inFrame && this.sp == null) {
				this.sp = sp;
			}
		}
		view.revalidate();
		view.repaint();

		// Settings are stored only for deliberate in-panel draws, not each play step, so
		// loadPrevious restores them next time.
		if (displaySettings.isPlayMode() == false && inFrame) {
			for (Geoset2 geoset : geosets) {
				MANAGER.store(geoset.getSettings());
			}
		}
	}

	/**
	 * Regenerates every geoset's waypoints through its type's handler and adds them to the painter
	 * with a type-specific renderer. It returns the first waypoint of the first non-heatmap set
	 * that has one, which is used for centring.
	 */
	private Optional<Waypoint> getGeos(GeoPainter sp,
			List<? extends Geoset2> geosets, GeoDisplaySettings displaySettings) {
		Optional<Waypoint> some = Optional.empty();
		for (Geoset2 geoset : geosets) {
			// Reset at the start of each pass, so the heat layer is built only from this draw's
			// waypoints.
			geoset.getMathBuilder().reset();
			GeoType visualize = geoset.getSettings().getType();
			WaypointHolder<Waypoint> handler = visualize.getHandler()
					.generateWayPoints(geoset.getSettings(), displaySettings);
			if (some.isPresent() == false && visualize != GeoType.HEATMAP) {
				if (some.isPresent() == false && visualize != GeoType.HEATMAP) {
					Optional<? extends Waypoint> opt = handler.getWaypoints()
							.stream().findFirst();
					if (opt.isPresent()) {
						some = Optional.of(opt.get());
					}
				}
			}

			switch (visualize) {
			case WAYPOINT:
				IdentityWaypointRenderer2 wr = new IdentityWaypointRenderer2(
						geoset.getAsSingleGeo().getPointIcon());
				sp.addWaypoints(wr, handler);
				break;
			case TRIP:
				FromToGeo gg = geoset.getAsTripGeo();
				FromToWaypointRenderer2 from = new FromToWaypointRenderer2(
						gg.getPointIcon(), gg.getPointIconTo());
				sp.addWaypoints(from, handler);

				break;
			case HEATMAP:
				LayerPainter lp = new LayerPainter(geoset.getMathBuilder());
				sp.addWaypoints(lp, handler);

				break;
			}
		}
		return some;
	}

	@Override
	public void close() throws IOException {
		// Clearing the label stops the selection callback of an old map from writing to it.
		positionLabel = null;
		if (player != null) {
			player.reset();
			// shutdownNow also cancels a pending step; since the scheduler is not reused, a new
			// Player is needed after close.
			player.scheduler.shutdownNow();
			player = null;
		}
		if (sp != null) {
			sp.clear();
			sp = null;
		}
		// Resets the card counter.
		aix.set(0);
	}

	AtomicInteger aix = new AtomicInteger(1);

	private JXLabel positionLabel;

	private Player player;

	/**
	 * Play button listener that toggles between playing and stopped, and holds the controls it
	 * locks during playback.
	 */
	private final class Player implements ActionListener {
		/**
		 * One scheduler per Player, shut down by close.
		 */
		ScheduledExecutorService scheduler = Executors
				.newSingleThreadScheduledExecutor();
		private ScheduledFuture<Void> sf = null;
		private final AtomicBoolean playing;
		private final JButton play;
		private final JTextField from;
		private final JTextField to;
		private final JButton forward;
		private final JButton back;
		private final JTextField lagNumber;
		private final AtomicBoolean suspend;
		private final GraphResult resultSetChosen;
		private final JComboBox<PlaySpeed> playSpeed;
		private final JCheckBox filtered;
		private final JComboBox<RowDisplayType> displayType;
		private JCheckBox focusOnPosition;
		private JCheckBox deleteDups;

		Player(AtomicBoolean playing, JButton play, JTextField from,
				JTextField to, JButton forward, JButton back,
				GraphResult resultSetChosen, JTextField lagNumber,
				JCheckBox filtered, AtomicBoolean suspend,
				JComboBox<PlaySpeed> playSpeed,
				JComboBox<RowDisplayType> displayType,
				JCheckBox focusOnPosition, JCheckBox deleteDups) {
			this.playing = playing;
			this.play = play;
			this.from = from;
			this.to = to;
			this.forward = forward;
			this.back = back;
			this.resultSetChosen = resultSetChosen;
			this.lagNumber = lagNumber;
			this.filtered = filtered;
			this.suspend = suspend;
			this.playSpeed = playSpeed;
			this.displayType = displayType;
			this.focusOnPosition = focusOnPosition;
			this.deleteDups = deleteDups;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (playing.get()) {
				reset();
			} else {
				playing.set(true);
				play.setText("Stop");
				from.setEnabled(false);
				to.setEnabled(false);
				forward.setEnabled(false);
				back.setEnabled(false);
				// Remembers the chosen speed so the next present preselects it.
				MANAGER.setLastPlaySpeed(
						playSpeed.getItemAt(playSpeed.getSelectedIndex()));
				start();
			}
		}

		/**
		 * The row controls are re-enabled only when a step was pending.
		 */
		private void reset() {
			playing.set(false);
			play.setText("Play");
			if (sf != null) {
				sf.cancel(true);
				sf = null;
				from.setEnabled(true);
				to.setEnabled(true);
				forward.setEnabled(true);
				back.setEnabled(true);
			}
		}

		private void start() {
			if (sf != null && sf.isCancelled()) {
				return;
			}

			// Each step schedules the next, so a step never overlaps the previous one. The delay
			// is the speed times 1000 ms, e.g. a speed of 0.5 waits 500 ms. The chain ends when
			// advanceForward returns false or reset stops the player.
			sf = scheduler.schedule(() -> {
				// The step runs on the event thread because it edits text fields. The playing flag
				// is rechecked because stop may be pressed between scheduling and running.
				SwingUtilities.invokeLater(() -> {
					if (playing.get() == false) {
						return;
					}
					boolean result = advanceForward(resultSetChosen, this, suspend);
					if (result == false) {
						reset();
					} else {
						start();
					}
				});
				return null;
			}, (int) (1000 * playSpeed.getItemAt(playSpeed.getSelectedIndex())
					.getSpeed()), TimeUnit.MILLISECONDS);
		}
	}
}
