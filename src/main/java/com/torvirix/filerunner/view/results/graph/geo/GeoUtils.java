/*
 * Finds a map position for a waypoint. A null waypoint gives empty. A waypoint's own position is
 * used first. A GeoWaypoint falls back to its geometry's centroid, with the coordinate's y as
 * latitude and x as longitude. A FromToWaypoint is resolved through its destination waypoint by
 * recursion. Anything else yields empty.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import java.util.Optional;

import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

public class GeoUtils {
	
	public static Optional<GeoPosition> getPositionFromWaypoint(Waypoint gww) {
		if (gww == null) {
			return Optional.empty();
		}
		if (gww.getPosition() != null) {
			return Optional.of(gww.getPosition());
		}
		if (gww instanceof GeoWaypoint) {
			Geometry geomm = ((GeoWaypoint) gww).getGeometry();
			if (geomm != null) {
				Point p = geomm.getCentroid();
				if (p != null) {
					return Optional.of(new GeoPosition(p.getCoordinate().y, p.getCoordinate().x));
				}
			}
		} else if (gww instanceof FromToWaypoint) {
			final FromToWaypoint ftt = (FromToWaypoint) gww;
			if (ftt.getTo() != null) {
				return getPositionFromWaypoint(ftt.getTo());
			}
		}
		return Optional.empty();
	}
}
