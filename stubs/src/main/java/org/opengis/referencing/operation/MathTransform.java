// Stand-in for the outside library GeoAPI (org.opengis.referencing): a transform of coordinates between two systems.
package org.opengis.referencing.operation;

public interface MathTransform {

	/**
	 * Transforms numPts (x, y) pairs; source and destination may be the same array.
	 */
	void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts);
}
