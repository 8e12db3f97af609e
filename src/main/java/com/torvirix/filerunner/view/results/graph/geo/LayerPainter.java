/*
 * Paints a heat map with one pixel per waypoint. Each waypoint's value is averaged with the others
 * that land on the same pixel at the current zoom, scaled against the min and max taken from a
 * MathBuilder, and mapped to one of 100 palette colours running black, blue, green, yellow, red.
 * The per-pixel averages live in a nested map that is cleared whenever the zoom changes.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.results.MathBuilder;
import com.torvirix.filerunner.view.results.graph.ColorPalette;
import com.torvirix.filerunner.view.results.graph.PaletteManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.WaypointRenderer;

public class LayerPainter implements WaypointRenderer<LayerWaypoint> {
	private final double min;
	private final double max;
	private final ColorPalette colormap = PaletteManager.create(100, Arrays.asList(Color.BLACK, Color.BLUE,
			Color.GREEN, Color.YELLOW, Color.RED), null, 100);
	/**
	 * Pixel x, then pixel y, to the running average for that pixel.
	 */
	private final Map<Integer, Map<Integer, Avg>> map = new HashMap<>();
	private int lastZoom = -1;

	public LayerPainter(MathBuilder mb) {
		// A missing bound becomes 0.
		this.min = mb.min() == null ? 0 : mb.min().doubleValue();
		this.max = mb.max() == null ? 0 : mb.max().doubleValue();
	}

	@Override
	public void paintWaypoint(Graphics2D g, JXMapViewer map, LayerWaypoint w) {
		if (lastZoom != map.getZoom()) {
			this.map.clear();
			lastZoom = map.getZoom();
		}
		Point2D point = map.getTileFactory().geoToPixel(w.getPosition(), map.getZoom());
		int x = (int) point.getX();
		int y = (int) point.getY();
		
		Double heat = w.getLayerValue();
		// The entry is created before the null check, so a null value still claims the pixel but
		// leaves its average unchanged.
		Avg a = this.map.computeIfAbsent(x, f-> new HashMap<>()).computeIfAbsent(y, f-> new Avg());
		a.agg(heat);
		if (heat == null) {
			return;
		}
		
		double avg = a.avg();
		// With min 0 and max 50, an average of 25 gives index 50 and an average of 50 gives 100;
		// equal bounds divide by 1 instead of 0.
		int i = (int) (100 * (avg - min) / ((max - min) == 0 ? 1 : (max - min)));
		// 100 is reached only when the average equals max, so it is pulled back to 99, the top of
		// the 0 to 99 range.
		if (i == 100) {
			i--;
		}
		
		if (i < 0) {
			System.out.println(i);
		}
		g.setColor(this.colormap.getColor(i * 1.0));
		g.fillRect(x, y, 1, 1);
	}

	class Avg {
		double sum = 0;
		double count = 0;

		void agg(Double value) {
			if(value == null) { return;}
			sum += value;
			count++;
		}

		double avg() {
			return count > 0 ? (sum / count) : 0;
		}
	}
}
