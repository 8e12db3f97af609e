/*
 * Handles mouse input on the map viewer. Every move reports the cursor's world-pixel position, and
 * a right-button drag records a rectangle that painters read through getRectangle. A right click
 * without a drag opens a popup menu that can copy the clicked geo position, collect positions, and
 * show a trip window with haversine distances in kilometres, miles and nautical miles; it can also
 * switch between two tile factories. The dragging flag and the positions list are state shared by
 * the event handlers and getRectangle.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.siggemannen.core.Tuple;

import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

public class SelectionAdapter extends MouseAdapter {
	/**
	 * True from a right-button press until its release; getRectangle returns a rectangle only
	 * while it is set.
	 */
	private boolean dragging;
	private final JXMapViewer viewer;
	/**
	 * Holds component coordinates taken from the events, not world pixels.
	 */
	private final Point2D startPos = new Point2D.Double();
	private final Point2D endPos = new Point2D.Double();
	private final Consumer<Point2D> currentPoint;
	private final PositionMeasurer measurer = new PositionMeasurer();

	public SelectionAdapter(JXMapViewer viewer, Consumer<Point2D> current) {
		this.viewer = viewer;
		this.currentPoint = current;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		this.currentPoint.accept(convertGUIPointToCoordinate(e.getPoint()));
	}

	/**
	 * Adds the viewport offset to turn a component pixel into a world pixel at the current zoom,
	 * which is what pixelToGeo expects; with the viewport at x 1000, a click at x 20 becomes x
	 * 1020.
	 */
	private Point convertGUIPointToCoordinate(Point p) {
		Rectangle viewportBounds = viewer.getViewportBounds();
		int wx = viewportBounds.x + p.x;
		int wy = viewportBounds.y + p.y;
		return new Point(wx, wy);
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON3) {
			return;
		}
		// Start and end are both set to the press point, so a release without motion compares
		// equal and opens the menu instead of ending a drag.
		startPos.setLocation(e.getX(), e.getY());
		endPos.setLocation(e.getX(), e.getY());
		dragging = true;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!dragging) {
			return;
		}
		endPos.setLocation(e.getX(), e.getY());
		viewer.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!dragging && positionSize() == 0) {
			return;
		}
		if (e.getButton() != MouseEvent.BUTTON3) {
			return;
		}

		// The pointer moved, so this release only ends the rectangle and repaints it away, because
		// getRectangle now returns null; no menu is shown.
		if (!startPos.equals(endPos)) {
			viewer.repaint();
			dragging = false;
			return;
		}
		dragging = false;

		JPopupMenu menu = new JPopupMenu("Position");
		// The event is captured, so the copied position is the clicked point converted at the zoom
		// in effect when the item is chosen.
		menu.add(ActionUtils.createAction("Copy position to clipboard", () -> ClipboardUtils
				.setStringDataToClipboard(viewer.getTileFactory()
						.pixelToGeo(convertGUIPointToCoordinate(e.getPoint()), viewer.getZoom()).toString())));
		menu.addSeparator();
		menu.add(ActionUtils.createAction("Add position for measure", () -> {
			measurer.addPosition(e);
			viewer.repaint();
		}));
		// Trip entries appear only once at least one position is stored.
		if (positionSize() > 0) {
			menu.add(ActionUtils.createAction("Display trip", () -> {
				// With a single stored position, the clicked point is added so the trip has two
				// ends.
				if (positionSize() == 1) {
					measurer.addPosition(e);
				}
				viewer.repaint();
				measurer.display();
			}));
			menu.add(ActionUtils.createAction("Connect loop and display trip", () -> {
				// Appends the first position again to close the loop; the copy stays in the list
				// for later trips.
				measurer.positions.add(measurer.positions.get(0));
				viewer.repaint();
				measurer.display();
			}));
			if (positionSize() > 1) {
				menu.add(ActionUtils.createAction("Display trip (include current position)", () -> {
					measurer.addPosition(e);
					viewer.repaint();
					measurer.display();
				}));
			}
			menu.addSeparator();
			menu.add(ActionUtils.createAction("Clear positions", () -> {
				measurer.reset();
				viewer.repaint();
			}));
		}

		JMenu tile = new JMenu("Tile style");
		JRadioButtonMenuItem osm = new JRadioButtonMenuItem(
				ActionUtils.createAction("Set tile as openstreetmap", () -> viewer.setTileFactory(GeoGraphHandler2.TILE_DEFAULT)));
		tile.add(osm);
		JRadioButtonMenuItem vsm = new JRadioButtonMenuItem(
				ActionUtils.createAction("Set tile as sat", () -> viewer.setTileFactory(GeoGraphHandler2.TILE_SAT)));
		tile.add(vsm);
		// Ticks the item matching the current factory's name; any name other than the satellite
		// one falls to the default and ticks the map item.
		switch (viewer.getTileFactory().getInfo().getName()) {
			case "OpenStreetMap":
			default:
				osm.setSelected(true);
				break;
			case "Virtual Earth":
				vsm.setSelected(true);
		}

		// Grouping makes the two tile choices mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(osm);
		bg.add(vsm);

		menu.addSeparator();
		menu.add(tile);

		menu.show(viewer, e.getX(), e.getY());
	}

	/**
	 * Returns the measurer's own positions list, not a copy.
	 */
	public Tuple<Rectangle, List<GeoPosition>> getRectangle() {
		if (dragging) {
			// min/max so the rectangle is valid whichever direction was dragged
			int x1 = (int) Math.min(startPos.getX(), endPos.getX());
			int y1 = (int) Math.min(startPos.getY(), endPos.getY());

			int x2 = (int) Math.max(startPos.getX(), endPos.getX());
			int y2 = (int) Math.max(startPos.getY(), endPos.getY());

			// A drag from (50,40) to (10,60) gives Rectangle(10,40,40,20).
			return Tuple.of(new Rectangle(x1, y1, x2 - x1, y2 - y1), measurer.positions);
		} else {
			return Tuple.of(null, measurer.positions);
		}
	}

	private int positionSize() {
		return measurer.positions.size();
	}

	private class PositionMeasurer {
		/**
		 * Geo positions in the order they were added; duplicates are kept.
		 */
		List<GeoPosition> positions = new ArrayList<>();

		public void addPosition(MouseEvent e) {
			positions.add(SelectionAdapter.this.viewer.getTileFactory()
					.pixelToGeo(SelectionAdapter.this.convertGUIPointToCoordinate(e.getPoint()),
							SelectionAdapter.this.viewer.getZoom()));
		}

		public void reset() {
			positions.clear();
		}

		public void display() {
			// The size comes from stored settings when present, otherwise 640 by 480.
			JMemoryFrame memoryFrame = new JMemoryFrame("Voyage trip", "voyageTrip");
			// default size
			if (!memoryFrame.isSizeSetFromSettings()) {
				memoryFrame.setSize(640, 480);
			}

			JTextArea ja = new JTextArea();
			JScrollPane pane = new JScrollPane(ja);
			memoryFrame.add(pane);

			Window window = SwingUtilities.windowForComponent(SelectionAdapter.this.viewer);

			// position relative to a frame on the viewer window's screen
			if (window != null) {
				GraphicsConfiguration configuration = window.getGraphicsConfiguration();
				JFrame temp = new JFrame(configuration);
				memoryFrame.setLocationRelativeTo(temp);
			} else {
				JFrame mock = new JFrame();
				memoryFrame.setLocationRelativeTo(mock);
			}

			memoryFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			// Sum of the legs between consecutive positions; a single position gives 0.
			double kms = 0;
			GeoPosition prev = null;

			StringBuilder sb = new StringBuilder();
			sb.append("Positions:");
			for (GeoPosition geo : positions) {
				sb.append(System.lineSeparator()).append("[").append(geo.getLatitude()).append(" ")
						.append(geo.getLongitude()).append("]");

				if (prev != null) {
					kms += haversineDistance(prev, geo);
				}
				prev = geo;
			}

			double miles = toMiles(kms);
			double nm = toNm(kms);

			sb.append(System.lineSeparator()).append("Distances:").append(System.lineSeparator()).append("Kilometers: ")
					.append(kms).append(System.lineSeparator()).append("Miles: ").append(miles)
					.append(System.lineSeparator()).append("Nautical Miles: ").append(nm);

			ja.setText(sb.toString());

			memoryFrame.setVisible(true);
		}
	}

	/**
	 * Great-circle distance between two positions.
	 * 
	 * @return distance in km
	 */
	private static double haversineDistance(GeoPosition geo, GeoPosition other) {
		return haversineDistance(geo.getLatitude(), geo.getLongitude(), other.getLatitude(), other.getLongitude());
	}

	/**
	 * Great-circle distance using the haversine formula.
	 * 
	 * @param lat1
	 *            First latitude
	 * @param lon1
	 *            First longitude
	 * @param lat2
	 *            second latitude
	 * @param lon2
	 *            second longitude
	 * 
	 * @return distance in km
	 */
	private static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
		// the current mean radius of the earth
		double R = 6371.0088;
		Double latDistance = toRadians(lat2 - lat1);
		Double lonDistance = toRadians(lon2 - lon1);
		// a is the squared half-chord and c the angular distance in radians; one degree of
		// latitude gives 6371.0088 × 0.017453 ≈ 111.19 km.
		Double a = sin(latDistance / 2) * sin(latDistance / 2) + cos(toRadians(lat1))
				* cos(toRadians(lat2)) * sin(lonDistance / 2) * sin(lonDistance / 2);
		Double c = 2 * atan2(sqrt(a), sqrt(1 - a));
		return R * c;
	}

	/**
	 * For nautical miles
	 */
	private static double toNm(double kms) {
		// A nautical mile is 1.852 km, so 10 km gives about 5.40 nautical miles.
		return kms / 1.852;
	}

	/**
	 * For miles
	 */
	private static double toMiles(double kms) {
		// A mile is about 1.609 km, so 16.09 km gives 10 miles.
		return kms / 1.609;
	}
}
