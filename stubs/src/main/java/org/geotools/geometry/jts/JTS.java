// Stand-in for the outside library GeoTools (gt-main): JTS geometries and coordinates through a MathTransform.
package org.geotools.geometry.jts;

import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.operation.MathTransform;

public final class JTS {

	private JTS() {
	}

	/**
	 * A transformed copy of the geometry (z kept), carrying the target system's EPSG code as SRID
	 * when it has one.
	 */
	public static Geometry transform(Geometry geometry, MathTransform transform) {
		Geometry copy = geometry.copy();
		copy.apply(new CoordinateSequenceFilter() {
			private final double[] p = new double[2];

			@Override
			public void filter(CoordinateSequence seq, int i) {
				p[0] = seq.getX(i);
				p[1] = seq.getY(i);
				transform.transform(p, 0, p, 0, 1);
				seq.setOrdinate(i, CoordinateSequence.X, p[0]);
				seq.setOrdinate(i, CoordinateSequence.Y, p[1]);
			}

			@Override
			public boolean isDone() {
				return false;
			}

			@Override
			public boolean isGeometryChanged() {
				return true;
			}
		});
		int srid = CRS.getTargetSrid(transform);
		if (srid != 0) {
			copy.setSRID(srid);
		}
		return copy;
	}

	/**
	 * Writes the transformed x and y of source into dest (a new coordinate when dest is null).
	 */
	public static Coordinate transform(Coordinate source, Coordinate dest, MathTransform transform) {
		double[] p = { source.x, source.y };
		transform.transform(p, 0, p, 0, 1);
		if (dest == null) {
			dest = new Coordinate();
		}
		dest.x = p[0];
		dest.y = p[1];
		return dest;
	}
}
