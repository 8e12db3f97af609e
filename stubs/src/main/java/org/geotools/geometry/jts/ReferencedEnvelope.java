// Stand-in for the outside library GeoTools (gt-main): an envelope tied to a coordinate reference system.
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ReferencedEnvelope extends Envelope {

	private static final long serialVersionUID = 1L;

	private final CoordinateReferenceSystem crs;

	/**
	 * Corners in any order.
	 */
	public ReferencedEnvelope(double x1, double x2, double y1, double y2, CoordinateReferenceSystem crs) {
		super(x1, x2, y1, y2);
		this.crs = crs;
	}

	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return crs;
	}
}
