/*
 * A JXMapViewer painter that draws registered groups of waypoints, each with its own renderer. On
 * top of those it draws the selection rectangle and numbered selection points from the
 * SelectionAdapter, then a latitude/longitude grid. A pending center waypoint is applied once, on
 * the next paint after setCenter(). When the groups hold more than 100000 waypoints in total, a
 * watchdog thread is started. After about a minute it sets a flag that makes painting stop early.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.core.DateUtils;
import com.siggemannen.core.ThreadUtils;
import com.siggemannen.core.Tuple;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.painter.AbstractPainter;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointRenderer;

public class GeoPainter extends AbstractPainter<JXMapViewer> {
	/**
	 * Each entry pairs a renderer with the holder whose waypoints it draws; painting follows
	 * insertion order.
	 */
	private final List<Tuple<WaypointRenderer,WaypointHolder<Waypoint>>> WP = new ArrayList<>();
	
	private static final int MAX_LAT = 90;
	private static final int MIN_LAT = -90;
	/**
	 * The longitude range spans twice the usual ±180; the grid loops below use these bounds as
	 * given.
	 */
	private static final int MAX_LON = 360;
	private static final int MIN_LON = -360;

	private final Color fillColor = new Color(128, 192, 255, 128);
	private final Color frameColor = new Color(0, 0, 255, 128);
	private final Color gridColor = new Color(0, 0, 255, 40);
	private final Color gridColorRed = new Color(255, 0, 0, 80);
	
	private final SelectionAdapter adapter;
	
	/**
	 * Set once the map has been moved to centerPoint, so later paints leave the user's panning
	 * alone.
	 */
	private boolean centered = false;
	private Waypoint centerPoint;
	
	public GeoPainter(final SelectionAdapter adapter) {
        setAntialiasing(true);
        // Caching is turned off so every repaint redraws the current waypoints and selection.
        setCacheable(false);
        this.adapter = adapter;
    }

	public void addWaypoints(WaypointRenderer WR, WaypointHolder wp) {
		WP.add(Tuple.of(WR, wp));
	}
	
	public void setCenter(Waypoint wp) {
		this.centerPoint = wp;
		this.centered = false;
	}
	
	/**
	 * Empties each holder's waypoint list before dropping the entries, so the holders passed in
	 * are cleared as well.
	 */
	public void clear() {
		WP.forEach(e -> e.second().getWaypoints().clear());
		WP.clear();
		centerPoint = null;
	}

    @Override
    protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
    	// With no waypoint groups, nothing is painted: not the selection, not the grid.
    	if (WP.isEmpty()) {
    		return;
    	}
    	if (centerPoint != null && !centered && centerPoint.getPosition() != null) {
    		if (centerPoint.getPosition() != null) {
    			map.setAddressLocation(centerPoint.getPosition());
    		} else {
    			map.setAddressLocation(new GeoPosition(0, 0));
    		}
    		centered = true;
    	}
    	
		// The waypoint pass gets its own graphics copy because doPaintInternal translates it, and
		// disposing the copy leaves g untransformed for the selection rectangle.
		Graphics2D g2 = (Graphics2D) g.create();
		doPaintInternal(g2, map, width, height);
        g2.dispose();
        
        // rc is drawn in g's untranslated coordinates, while the positions below are projected to
        // world pixels and need the viewport offset.
        Tuple<Rectangle, List<GeoPosition>> tuple = adapter.getRectangle();
        final Rectangle rc = tuple.first();
        final List<GeoPosition> positions = tuple.second();
        if (rc != null) {
        	g.setColor(frameColor);
            g.draw(rc);

            g.setColor(fillColor);
            g.fill(rc);
        }
        
        Rectangle viewportBounds = map.getViewportBounds();
        g2 = (Graphics2D) g.create();
        g2.setColor(gridColor);
        // geoToPixel gives world pixel coordinates; shifting by the viewport origin maps them into
        // the visible component.
        g2.translate(-viewportBounds.getX(), -viewportBounds.getY());
        final int dotSize = 2;
        if (positions != null) {
        	Point2D prev = null;
        	for (int i = 0; i < positions.size(); i++) {
        		GeoPosition geo = positions.get(i);
        		Point2D point = map.getTileFactory().geoToPixel(geo, map.getZoom());
        		g2.setColor(Color.BLACK);
				g2.fillRect((int) point.getX() - dotSize, (int) point.getY() - dotSize, dotSize*2, dotSize*2);
				
				if (prev != null) {
					g2.setColor(gridColorRed);
					g2.drawLine((int) prev.getX() - dotSize, (int) prev.getY() - dotSize, (int) point.getX() - dotSize, (int) point.getY() - dotSize);
				}
				// Numbers are 1-based. The label is skipped for the last point when it equals the
				// first, so a closed ring A,B,C,A shows only 1, 2 and 3.
				if (!(i != 0 && i == positions.size() -1 && geo.equals(positions.get(0)))) {
					g2.setColor(Color.BLACK);
					g2.drawString("" + (i+1), (int) point.getX() + dotSize, (int) point.getY());
				}
				prev = point;
        	}
        }
		// Parallels run every 5 degrees from -90 to 85 (36 lines). Each is built from 72 points 10
		// degrees apart joined by 71 segments, and the equator is drawn in red.
		for (int lat = MIN_LAT; lat < MAX_LAT; lat += 5) {
			Point2D prev = null;
			for (int lon = MIN_LON; lon < MAX_LON; lon += 10) {
				Point2D point = map.getTileFactory().geoToPixel(new GeoPosition(lat, lon), map.getZoom());
				if (prev != null) {
					if (lat == 0) {
						g2.setColor(gridColorRed);
					} else {
						g2.setColor(gridColor);
					}
					g2.drawLine((int) prev.getX(), (int) prev.getY(), (int) point.getX(), (int) point.getY());
				}
				prev = point;
			}
		}
		// Meridians run every 10 degrees from -360 to 350, each from latitude -90 to 85 in
		// 5-degree steps, and longitude 0 is drawn in red.
		for (int lon = MIN_LON; lon < MAX_LON; lon += 10) {
			Point2D prev = null;
			for (int lat = MIN_LAT; lat < MAX_LAT; lat += 5) {
				Point2D point = map.getTileFactory().geoToPixel(new GeoPosition(lat, lon), map.getZoom());
				if (prev != null) {
					if (lon == 0) {
						g2.setColor(gridColorRed);
					} else {
						g2.setColor(gridColor);
					}
					g2.drawLine((int) prev.getX(), (int) prev.getY(), (int) point.getX(), (int) point.getY());
				}
				prev = point;
			}
		}

        g2.translate(viewportBounds.getX(), viewportBounds.getY());
		g2.dispose();
    }
    
    /**
     * Paints every waypoint group in order. A renderer that implements IMultipointRenderer gets
     * the whole holder in one call. Other renderers are called once per waypoint, and the watchdog
     * flag is checked before each one. The flag is only checked between groups and between single
     * waypoints, so a multipoint call runs to its end.
     */
    protected void doPaintInternal(Graphics2D g, JXMapViewer map, int width, int height) {
        
        Thread thr = null;
        ThreadChecker checker = new ThreadChecker();
    	
        Rectangle viewportBounds = map.getViewportBounds();
        try {
	        g.translate(-viewportBounds.getX(), -viewportBounds.getY());
	        
	        // Sums the waypoint counts of all groups; only above 100000 is the watchdog thread
	        // started.
	        if (WP.stream().map(Tuple::second).map(WaypointHolder::getWaypoints).map(List::size).reduce(0, (e,x) -> e+x) > 100000) {
	        	thr = new Thread(checker);
	        	thr.start();
	        }
	        
			for (Tuple<WaypointRenderer,WaypointHolder<Waypoint>> tuple : WP) {
				if (checker.triggerDelay) {
					return;
				}
				WaypointRenderer wr = tuple.first();
				if (wr instanceof IMultipointRenderer) {
					((IMultipointRenderer) wr).paintWaypoints(g, map, tuple.second());
				} else {
					for (Waypoint w : tuple.second().getWaypoints()) {
						if (checker.triggerDelay) {
							break;
						}
						wr.paintWaypoint(g, map, w);
					}
				}
			}
        } finally {
            // Undoes the translation even when painting ends early through the return above.
            g.translate(viewportBounds.getX(), viewportBounds.getY());

        
	        if (thr != null) {
	        	// Marks the watchdog as finished and interrupts it out of its sleep.
	        	checker.done = true;
	        	thr.interrupt();
	        }
        }
    }
    
    /**
     * Watchdog for long paints. It waits 1 second, records the UTC time, then checks every 5
     * seconds. Once more than one minute has passed since that time, it sets triggerDelay, which
     * doPaintInternal reads to stop drawing. Both flags are volatile because the painting thread
     * and this thread share them.
     */
    private class ThreadChecker implements Runnable {
    	private volatile boolean done;
    	private volatile boolean triggerDelay = false;
		
		@Override
		public void run() {
    		try {
    			ThreadUtils.sleep(1000);
    			LocalDateTime dt = DateUtils.getTimeAtUTC();
    			while (!done) {
    				Thread.sleep(5000);
    				if (dt.plusMinutes(1).compareTo(DateUtils.getTimeAtUTC()) < 0) {
    					triggerDelay = true;
    					break;
    				}
    			}
    		} catch (InterruptedException e) {
    			return;
    		} finally {
    			triggerDelay = true;
    		}

    	}
    }
}
