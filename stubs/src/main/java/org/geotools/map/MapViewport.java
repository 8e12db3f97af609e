// Stand-in for the outside library GeoTools (gt-main map): the map area shown and the screen area it is drawn into.
package org.geotools.map;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.geotools.geometry.jts.ReferencedEnvelope;

public class MapViewport {

	private final ReferencedEnvelope requestedBounds;
	private final boolean matchingAspectRatio;
	private ReferencedEnvelope bounds;
	private Rectangle screenArea = new Rectangle();

	public MapViewport(ReferencedEnvelope bounds, boolean matchingAspectRatio) {
		this.requestedBounds = bounds;
		this.bounds = bounds;
		this.matchingAspectRatio = matchingAspectRatio;
	}

	/**
	 * With a matching aspect ratio the bounds grow around their centre to the screen's shape.
	 */
	public void setScreenArea(Rectangle screenArea) {
		this.screenArea = new Rectangle(screenArea);
		bounds = requestedBounds;
		if (matchingAspectRatio && !screenArea.isEmpty() && requestedBounds.getWidth() > 0 && requestedBounds.getHeight() > 0) {
			double scale = Math.min(screenArea.getWidth() / requestedBounds.getWidth(), screenArea.getHeight() / requestedBounds.getHeight());
			double halfWidth = screenArea.getWidth() / scale / 2;
			double halfHeight = screenArea.getHeight() / scale / 2;
			double cx = requestedBounds.centre().x;
			double cy = requestedBounds.centre().y;
			bounds = new ReferencedEnvelope(cx - halfWidth, cx + halfWidth, cy - halfHeight, cy + halfHeight,
					requestedBounds.getCoordinateReferenceSystem());
		}
	}

	public Rectangle getScreenArea() {
		return new Rectangle(screenArea);
	}

	public ReferencedEnvelope getBounds() {
		return bounds;
	}

	/**
	 * Maps the bounds onto the screen area (its origin included), y pointing down.
	 */
	public AffineTransform getWorldToScreen() {
		if (screenArea.isEmpty() || bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
			return new AffineTransform();
		}
		double scaleX = screenArea.getWidth() / bounds.getWidth();
		double scaleY = screenArea.getHeight() / bounds.getHeight();
		AffineTransform at = AffineTransform.getTranslateInstance(screenArea.x, screenArea.y);
		at.concatenate(new AffineTransform(scaleX, 0, 0, -scaleY, -bounds.getMinX() * scaleX, bounds.getMaxY() * scaleY));
		return at;
	}
}
