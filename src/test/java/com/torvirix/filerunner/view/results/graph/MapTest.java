/*
 * These tests put a GeoGraphHandler2 map into a GraphView and check what it shows. The data comes
 * from one-column geometry tables or lat/lon tables built by ResultTables. The checks look at
 * painted pixels, settings-pane widgets, or frames opened from the map's pop-up menu. All Swing
 * work runs on the event thread through invokeAndWait. settle drains queued events, and find
 * searches a component tree breadth-first. rightClickAndChoose turns a position into a click and a
 * menu choice, and window looks up a live frame by title. Every test shares the static
 * configuration that config installs once.
 */
package com.torvirix.filerunner.view.results.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.sqlserver.jdbc.Geometry;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.results.GeometryHolder;
import com.torvirix.filerunner.view.results.ResultSetTableModel;
import com.torvirix.filerunner.view.results.graph.geo.ColorUtils;
import com.torvirix.filerunner.view.results.graph.geo.GeoGraphHandler2;
import com.torvirix.filerunner.view.results.graph.geo.SelectionAdapter;
import com.torvirix.filerunner.view.results.graph.geo.options.PointVisualizer;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The world map of a result (GeoGraphHandler2 with a geometry layer) and the map's right-click trip
 * measure (SelectionAdapter). Map tiles can't be fetched here, so the map's background is empty.
 */
class MapTest {

	/**
	 * Runs once before any test. It installs a default Config in the static ConfigHandler, and
	 * every test in the class reads it.
	 */
	@BeforeAll
	static void config() {
		ConfigHandler.setConfig(new Config());
	}

	@Test
	void threeWktPointsArePaintedAsMarkersAtTheirProjectedPositions() throws Exception {
		// The three positions lie within a fraction of a degree of each other. At zoom 10, centred
		// on the first one, all of them land inside the 600 by 400 image, and the containment
		// check below relies on that.
		GeoPosition[] points = { new GeoPosition(59.30, 18.00), new GeoPosition(59.35, 18.20), new GeoPosition(59.25, 17.90) };
		Object[][] rows = new Object[points.length][];
		for (int i = 0; i < points.length; i++) {
			// WKT puts longitude before latitude, so the first row is "POINT(18.0 59.3)". The
			// geometry gets SRID 4326, and its serialized bytes are the cell value.
			rows[i] = new Object[] { Geometry.STGeomFromText("POINT(" + points[i].getLongitude() + " " + points[i].getLatitude() + ")", 4326).serialize() };
		}
		// Column type -157 sends the bytes through the geometry path in ResultTables, so each cell
		// becomes a geometry value rather than raw bytes.
		ResultSetTableModel table = ResultTables.create(new String[] { "geom" }, new int[] { -157 }, rows);
		GraphResult result = new GraphResult(table);
		GraphView view = new GraphView();
		GeoGraphHandler2 handler = new GeoGraphHandler2();
		// present builds Swing components, so it runs on the event thread. invokeAndWait returns
		// only after present has finished.
		SwingUtilities.invokeAndWait(() -> handler.present(view, GraphType.GEOMETRYV2, List.of(result), result, true));
		settle();
		// Display style: large dots, drawn in each row's colour.
		SwingUtilities.invokeAndWait(() -> find(view.getSettingsPane(), JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() > 0
				&& ((JComboBox<?>) c).getItemAt(0) instanceof PointVisualizer).setSelectedItem(PointVisualizer.DOT_LARGE));
		// Lets work posted by the style change run before the map is painted.
		settle();

		// TYPE_INT_RGB pixels read back with alpha 0xFF. They can be compared directly with
		// Color.getRGB of opaque palette colours.
		BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		Point[] at = new Point[points.length];
		SwingUtilities.invokeAndWait(() -> {
			// The predicate accepts anything, so this returns the first JXMapKit found
			// breadth-first in the graph panel.
			JXMapViewer map = find(view.getGraphpanel(), JXMapKit.class, c -> true).getMainMap();
			map.setSize(image.getWidth(), image.getHeight());
			map.setZoom(10);
			map.setCenterPosition(points[0]);
			// The map is painted twice into the same image. The pixels checked below are those
			// left by the second pass.
			for (int paint = 0; paint < 2; paint++) {
				Graphics2D g = image.createGraphics();
				map.paint(g);
				g.dispose();
			}
			Rectangle viewport = map.getViewportBounds();
			for (int i = 0; i < points.length; i++) {
				// geoToPixel gives world pixel coordinates at the current zoom. Subtracting the
				// viewport origin turns them into component coordinates. Since the map was sized
				// to the image, these are image coordinates too.
				Point2D world = map.getTileFactory().geoToPixel(points[i], map.getZoom());
				at[i] = new Point((int) Math.round(world.getX() - viewport.x), (int) Math.round(world.getY() - viewport.y));
			}
		});
		for (int i = 0; i < points.length; i++) {
			assertTrue(new Rectangle(image.getWidth(), image.getHeight()).contains(at[i]));
			// Row i must be drawn in palette entry i, so the colour follows the row index. The
			// exact centre pixel has to match, so an outline or blended edge at the centre would
			// fail this.
			assertEquals(ColorUtils.COLOR_PALETTE5.get(i).getRGB(), image.getRGB(at[i].x, at[i].y), "marker of row " + i);
		}
	}

	@Test
	void geometryWithoutSridIsTakenAsWgs84() throws Exception {
		// The WKT is stored with SRID 0, and a single row is passed through the varargs.
		ResultSetTableModel table = ResultTables.create(new String[] { "geom" }, new int[] { -157 },
				new Object[] { Geometry.STGeomFromText("POINT(18 59.3)", 0).serialize() });
		// The model reports 4326 for that geometry.
		assertEquals(4326, ((GeometryHolder) table.getValueAt(0, 0)).getSrid());
	}

	@Test
	void tripBetweenTwoPositionsShowsTheirDistance() throws Exception {
		// Half a degree along a meridian: 6371.0088 km * 0.5 * pi / 180.
		GeoPosition from = new GeoPosition(10.0, 20.0);
		// 0.5 degrees of latitude at a fixed longitude. By the formula above this comes to about
		// 55.597 km, the value asserted below.
		GeoPosition to = new GeoPosition(10.5, 20.0);
		JFrame frame = new JFrame();
		// A one-element array lets the lambda on the event thread hand back the viewer it creates.
		JXMapViewer[] map = new JXMapViewer[1];
		SwingUtilities.invokeAndWait(() -> {
			map[0] = new JXMapViewer();
			// This tile factory provides the geoToPixel projection that rightClickAndChoose uses
			// to find where to click.
			map[0].setTileFactory(GeoGraphHandler2.TILE_DEFAULT);
			// The selection callback does nothing. The same adapter is registered both as a mouse
			// listener and as a motion listener.
			SelectionAdapter adapter = new SelectionAdapter(map[0], p -> {
			});
			map[0].addMouseListener(adapter);
			map[0].addMouseMotionListener(adapter);
			frame.add(map[0]);
			frame.setSize(600, 600);
			// The frame must be visible for the pop-up menu to show and for its items to pass the
			// isShowing check.
			frame.setVisible(true);
			map[0].setZoom(9);
			// Centring on the midpoint latitude keeps both positions on screen at zoom 9.
			map[0].setAddressLocation(new GeoPosition(10.25, 20.0));
		});
		try {
			// The first choice records the start position. The second opens the frame titled
			// "Voyage trip" with the measurement.
			rightClickAndChoose(map[0], from, "Add position for measure");
			rightClickAndChoose(map[0], to, "Display trip");
			settle();
			JTextArea trip = find(window("Voyage trip"), JTextArea.class, c -> true);
			// \S+ captures the number after the label. Double.parseDouble needs it written with a
			// dot as the decimal separator.
			Matcher km = Pattern.compile("Kilometers: (\\S+)").matcher(trip.getText());
			assertTrue(km.find(), trip.getText());
			// Expected 6371.0088 × 0.5 × π / 180 ≈ 55.597, with 0.2 km tolerance.
			assertEquals(55.597, Double.parseDouble(km.group(1)), 0.2);
		} finally {
			// Runs even if an assertion failed, so neither the frame nor the trip window stays
			// open for later tests that search Window.getWindows.
			SwingUtilities.invokeAndWait(() -> {
				frame.dispose();
				Window trip = window("Voyage trip");
				if (trip != null) {
					trip.dispose();
				}
			});
		}
	}

	@Test
	void mapSettingsTallerThanThePaneFillItAfterTheDividerReset() throws Exception {
		ResultSetTableModel table = ResultTables.create(new String[] { "lat", "lon" }, new int[] { Types.DOUBLE, Types.DOUBLE },
				new Object[] { 59.3, 18.0 });
		GraphResult result = new GraphResult(table);
		GraphView view = new GraphView();
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(view);
			// At 280 pixels high, the split pane is lower than the settings panel's preferred
			// height, as the first assertion below confirms.
			frame.setSize(960, 280);
			frame.setVisible(true);
			new GeoGraphHandler2().present(view, GraphType.GEOMETRYV2, List.of(result), result, true);
			// A location of -1 makes JSplitPane place the divider from its components' preferred
			// sizes.
			view.getJSplitPane1().setDividerLocation(-1);
		});
		try {
			settle();
			SwingUtilities.invokeAndWait(() -> {
				JSplitPane split = view.getJSplitPane1();
				// room is the height left for the top component: the split pane's height minus its
				// top and bottom insets and the divider.
				int room = split.getHeight() - split.getInsets().top - split.getInsets().bottom - split.getDividerSize();
				assertTrue(split.getTopComponent().getPreferredSize().height > room);
				// The top component must get exactly room, neither its larger preferred height nor
				// less.
				assertEquals(room, split.getTopComponent().getHeight());
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void addPreviousAndNextGraphMoveBetweenMapLayers() throws Exception {
		GraphResult result = new GraphResult(ResultTables.create(new String[] { "lat", "lon" }, new int[] { Types.DOUBLE, Types.DOUBLE },
				new Object[] { 59.3, 18.0 }));
		GraphView view = new GraphView();
		SwingUtilities.invokeAndWait(() -> {
			new GeoGraphHandler2().present(view, GraphType.GEOMETRYV2, List.of(result), result, true);
			// The layer selector is the first combo whose first item is an Integer. Layers are
			// numbered from 1.
			JComboBox<?> layer = find(view.getSettingsPane(), JComboBox.class, c -> ((JComboBox<?>) c).getItemAt(0) instanceof Integer);
			// Adding a graph selects the new layer. assertEquals then compares a boxed 2 with the
			// selected item.
			button(view, "Add graph").doClick();
			assertEquals(2, layer.getSelectedItem());
			// Previous is enabled once there is a layer below the current one.
			assertTrue(button(view, "< Previous graph").isEnabled());
			button(view, "< Previous graph").doClick();
			assertEquals(1, layer.getSelectedItem());
			button(view, "> Next graph").doClick();
			assertEquals(2, layer.getSelectedItem());
		});
	}

	@Test
	void pickingAGraphAfterRemovingTheMiddleOneShowsThatGraph() throws Exception {
		GraphResult result = new GraphResult(ResultTables.create(new String[] { "lat", "lon" }, new int[] { Types.DOUBLE, Types.DOUBLE },
				new Object[] { 59.3, 18.0 }));
		GraphView view = new GraphView();
		SwingUtilities.invokeAndWait(() -> {
			new GeoGraphHandler2().present(view, GraphType.GEOMETRYV2, List.of(result), result, true);
			JComboBox<?> layer = find(view.getSettingsPane(), JComboBox.class, c -> ((JComboBox<?>) c).getItemAt(0) instanceof Integer);
			// Two adds give layers 1 to 3 with 3 selected. Previous selects 2, Remove drops it,
			// Previous moves down again, and selecting item 2 must then show the card labelled for
			// layer 2.
			button(view, "Add graph").doClick();
			button(view, "Add graph").doClick();
			button(view, "< Previous graph").doClick();
			button(view, "Remove graph").doClick();
			button(view, "< Previous graph").doClick();
			layer.setSelectedItem(2);
			// The settings cards sit in the first JPanel that uses CardLayout. CardLayout leaves
			// only the current card visible, and the loop keeps the last visible one.
			JPanel cards = find(view.getSettingsPane(), JPanel.class, c -> ((JPanel) c).getLayout() instanceof CardLayout);
			Component shown = null;
			for (Component c : cards.getComponents()) {
				shown = c.isVisible() ? c : shown;
			}
			assertEquals("Visualize #2:", find((Container) shown, JLabel.class, c -> ((JLabel) c).getText().startsWith("Visualize #")).getText());
		});
	}

	@Test
	void multiColourPaletteColoursTheTopOfItsRangeAndDefaultsBelowIt() {
		// Three colours over a range up to 100, with GREEN given as the colour outside the list.
		ColorPalette palette = PaletteManager.create(100, List.of(Color.BLACK, Color.BLUE, Color.RED), Color.GREEN, 255);
		assertEquals(Color.RED, palette.getColor(100d));
		assertEquals(Color.BLUE, palette.getColor(50d));
		// The top value maps to the last colour and the midpoint to the middle one. A value below
		// zero falls back to the separately given colour.
		assertEquals(Color.GREEN, palette.getColor(-0.5));
	}

	private static JButton button(GraphView view, String text) {
		// Matches the button text exactly. find returns null when there is no match, so a misspelt
		// label fails with a NullPointerException at doClick.
		return find(view.getSettingsPane(), JButton.class, c -> text.equals(((JButton) c).getText()));
	}

	/**
	 * A right click (press and release without moving) on the position opens the map's menu; the
	 * item with the text is chosen.
	 */
	private static void rightClickAndChoose(JXMapViewer map, GeoPosition position, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Uses the same projection as the marker test, so the click lands on the pixel where
			// the position is drawn.
			Point2D world = map.getTileFactory().geoToPixel(position, map.getZoom());
			Rectangle viewport = map.getViewportBounds();
			int x = (int) Math.round(world.getX() - viewport.x);
			int y = (int) Math.round(world.getY() - viewport.y);
			long now = System.currentTimeMillis();
			// Press and release share the same time and coordinates, so the adapter sees no drag.
			// Only the press carries the button-3 mask and the pop-up trigger flag.
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON3));
		});
		// Lets the menu opened by the click finish appearing before windows are searched.
		settle();
		SwingUtilities.invokeAndWait(() -> {
			JMenuItem menuItem = null;
			// Every window is searched and the last match wins. Only showing items count, so menus
			// hidden by earlier choices are skipped.
			for (Window w : Window.getWindows()) {
				JMenuItem found = find(w, JMenuItem.class, c -> c.isShowing() && item.equals(((JMenuItem) c).getText()));
				menuItem = found != null ? found : menuItem;
			}
			assertNotNull(menuItem, item);
			((JPopupMenu) menuItem.getParent()).setVisible(false);
			// doClick runs the item's action at once on the event thread. The menu was hidden
			// first, so it no longer shows when the next search runs.
			menuItem.doClick();
		});
	}

	private static Window window(String title) {
		for (Window w : Window.getWindows()) {
			// Only displayable JFrames match, so a disposed trip window is skipped. The first
			// match is returned, or null when none is found.
			if (w instanceof JFrame && title.equals(((JFrame) w).getTitle()) && w.isDisplayable()) {
				return w;
			}
		}
		return null;
	}

	private static void settle() throws Exception {
		// Each empty invokeAndWait waits for everything queued before it. Work queued by that work
		// runs in a later round, so ten rounds cover chains of up to ten postings.
		for (int i = 0; i < 10; i++) {
			SwingUtilities.invokeAndWait(() -> {
			});
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container container, Class<T> type, java.util.function.Predicate<Component> test) {
		// A breadth-first queue of descendants; the container itself is never tested. The
		// predicate runs only on instances of the type, so the casts inside the predicates cannot
		// fail. The result is null when nothing matches.
		List<Component> todo = new ArrayList<>(List.of(container.getComponents()));
		while (!todo.isEmpty()) {
			Component c = todo.remove(0);
			if (type.isInstance(c) && test.test(c)) {
				return (T) c;
			}
			if (c instanceof Container) {
				todo.addAll(List.of(((Container) c).getComponents()));
			}
		}
		return null;
	}
}
