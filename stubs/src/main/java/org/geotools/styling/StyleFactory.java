// Stand-in for the outside library GeoTools (gt-main styling): makes the style parts.
package org.geotools.styling;

import javax.swing.Icon;

import org.geotools.filter.LiteralExpressionImpl;
import org.opengis.filter.expression.Expression;

public class StyleFactory {

	public Fill createFill(Expression color, Expression opacity) {
		return new Fill(color, opacity);
	}

	public Fill createFill(Expression color) {
		return new Fill(color, null);
	}

	public Stroke createStroke(Expression color, Expression width) {
		return new Stroke(color, width, null);
	}

	public Stroke createStroke(Expression color, Expression width, Expression opacity) {
		return new Stroke(color, width, opacity);
	}

	/**
	 * The rotation is not used by the stand-in renderer.
	 */
	public Mark createMark(Expression wellKnownName, Stroke stroke, Fill fill, Expression size, Expression rotation) {
		return new Mark(wellKnownName, stroke, fill, size);
	}

	public Graphic createDefaultGraphic() {
		return new Graphic();
	}

	public ExternalGraphic createExternalGraphic(Icon inlineContent, String format) {
		// The format is dropped in this stub, whereas GeoTools records it on the graphic.
		return new ExternalGraphic(inlineContent, format);
	}

	public AnchorPoint createAnchorPoint(Expression x, Expression y) {
		return new AnchorPoint(x, y);
	}

	public Displacement createDisplacement(Expression x, Expression y) {
		return new Displacement(x, y);
	}

	public PointPlacement createPointPlacement(AnchorPoint anchorPoint, Displacement displacement, Expression rotation) {
		// The rotation is dropped in this stub, whereas GeoTools keeps it on the placement it
		// returns.
		return new PointPlacement(anchorPoint, displacement, rotation);
	}

	/**
	 * geometryPropertyName null draws the default geometry (the only case supported).
	 */
	public PointSymbolizer createPointSymbolizer(Graphic graphic, String geometryPropertyName) {
		return new PointSymbolizer(graphic);
	}

	public PolygonSymbolizer createPolygonSymbolizer(Stroke stroke, Fill fill, String geometryPropertyName) {
		// geometryPropertyName is ignored here and in createLineSymbolizer, so the default
		// geometry is always drawn; GeoTools draws the named geometry attribute when the name is
		// not null.
		return new PolygonSymbolizer(stroke, fill);
	}

	public LineSymbolizer createLineSymbolizer(Stroke stroke, String geometryPropertyName) {
		return new LineSymbolizer(stroke);
	}

	/**
	 * A new font each call: Serif, normal, normal, 10.
	 */
	public Font getDefaultFont() {
		return new Font(new LiteralExpressionImpl("Serif"), new LiteralExpressionImpl("normal"), new LiteralExpressionImpl("normal"),
				new LiteralExpressionImpl(10));
	}

	public Font createFont(Expression family, Expression style, Expression weight, Expression size) {
		return new Font(family, style, weight, size);
	}

	/**
	 * The halo is not drawn by the stand-in renderer.
	 */
	public TextSymbolizer createTextSymbolizer(Fill fill, Font[] fonts, Halo halo, Expression label, PointPlacement placement,
			String geometryPropertyName) {
		return new TextSymbolizer(fill, fonts, label, placement);
	}
}
