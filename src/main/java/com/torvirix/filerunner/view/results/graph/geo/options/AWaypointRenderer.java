/*
 * Draws GeoTools layers onto a JXMapViewer and builds the styles those layers use. createContent
 * turns the viewer's visible pixel rectangle into a web mercator envelope at the current zoom.
 * paintLayers hands that content and the given layers to a streaming renderer, which draws into a
 * copy of the Graphics. The static style builders take colour from a named attribute and add an
 * optional label symbolizer. paintWaypoint draws nothing, so output comes only through
 * paintLayers.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.IconUtils;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.MapBuilder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.filter.LiteralExpressionImpl;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.Layer;
import org.geotools.map.MapContent;
import org.geotools.map.MapViewport;
import org.geotools.referencing.CRS;
import org.geotools.renderer.lite.StreamingRenderer;
import org.geotools.styling.Fill;
import org.geotools.styling.Font;
import org.geotools.styling.Graphic;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.SLD;
import org.geotools.styling.Stroke;
import org.geotools.styling.Style;
import org.geotools.styling.StyleFactory;
import org.geotools.styling.Symbolizer;
import org.geotools.styling.TextSymbolizer;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.TileFactory;
import org.jxmapviewer.viewer.WaypointRenderer;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.filter.FilterFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AWaypointRenderer<T> implements WaypointRenderer<T> {
    protected static final Logger LOGGER = LoggerFactory.getLogger(AWaypointRenderer.class);
    /**
     * Both are decoded with longitude first. A decode failure is logged and leaves the constant
     * null.
     */
    public static final CoordinateReferenceSystem CRS_STANDARD = createCRS("EPSG:4326");
    public static final CoordinateReferenceSystem CRS_MAP = createCRS("EPSG:3857");
    protected static final StyleFactory sf = CommonFactoryFinder.getStyleFactory(null);
    protected static final FilterFactory ff = CommonFactoryFinder.getFilterFactory(null);
    /**
     * One thread that only runs the delayed stopRendering calls scheduled by paintLayers.
     */
    private static final ScheduledExecutorService ES = Executors.newScheduledThreadPool(1);

    private static CoordinateReferenceSystem createCRS(String epsg) {
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        try {
            return CRS.decode(epsg, true);
        } catch (Exception ex) {
            LOGGER.error("Error resolving crs: " + epsg, ex);
            return null;
        } finally {
            // Decoding may leave the root logger at ALL; bring it back to INFO
            if (rootLogger.getLevel() != null && rootLogger.getLevel().equals(Level.ALL)) {
                rootLogger.setLevel(Level.INFO);
            }
        }
    }

    @Override
    public void paintWaypoint(Graphics2D g, JXMapViewer viewer, T w) {

    }

    public void paintLayers(JXMapViewer viewer, Collection<Layer> layers, Graphics g) {
        StreamingRenderer draw = new StreamingRenderer();
        // These hints turn on continuous map wrapping and advanced projection handling in the
        // renderer.
        draw.setRendererHints(new MapBuilder("continuousMapWrapping", Boolean.TRUE)
                .append("advancedProjectionHandling", true)
                .build());

        MapContent mp = createContent(viewer);
        // Drawing goes to a copy so that transform and clip changes made while rendering do not
        // reach the caller's Graphics. The copy is disposed afterwards.
        Graphics2D gg = (Graphics2D) g.create();

        for (Layer c : layers) {
            mp.addLayer(c);
        }
        draw.setMapContent(mp);
        // Abort rendering if it takes longer than a minute
        ScheduledFuture<?> stopTask = ES.schedule(draw::stopRendering, 1, TimeUnit.MINUTES);

        // Screen area, envelope and world-to-screen transform all come from the viewport built in
        // createContent, so the drawing follows the viewer's current view.
        draw.paint(gg, mp.getViewport().getScreenArea(), mp.getViewport().getBounds(), mp.getViewport().getWorldToScreen());

        // Paint returns once it finishes or is stopped. Cancelling the timer keeps it from firing
        // later on the shared scheduler.
        stopTask.cancel(true);
        mp.dispose();
        gg.dispose();

    }

    public MapContent createContent(JXMapViewer viewer) {
        MapContent mp = new MapContent();
        Rectangle b = viewer.getViewportBounds();

        TileFactory tileFactory = viewer.getTileFactory();
        int zoom = viewer.getZoom();
        // The corners of the visible rectangle are turned from pixels into latitude and longitude
        // at the viewer's zoom. setupConverter then turns them into EPSG:3857 metres.
        GeoPosition topLeft = tileFactory.pixelToGeo(new Point2D.Double(b.getMinX(), b.getMinY()), zoom);
        GeoPosition bottomRight = tileFactory.pixelToGeo(new Point2D.Double(b.getMaxX(), b.getMaxY()), zoom);

        Coordinate corner1 = setupConverter(topLeft.getLongitude(), topLeft.getLatitude());
        Coordinate corner2 = setupConverter(bottomRight.getLongitude(), bottomRight.getLatitude());

        // The true flag asks the viewport to match the envelope's aspect ratio to the screen area
        // set on the next line.
        mp.setViewport(new MapViewport(new ReferencedEnvelope(corner1.x, corner2.x, corner1.y, corner2.y, CRS_MAP), true));
        mp.getViewport().setScreenArea(viewer.getViewportBounds());
        return mp;
    }

    /**
     * Dot icons fill a mark with the colour read from the colorField attribute. DOT_LARGE and DOT
     * are gray-outlined squares of size 8 and 5. SMALL_DOT and SMALLER_DOT are circles of size 3
     * and 2, outlined in that same colour. WAYPOINT uses the small waypoint image anchored at its
     * bottom centre, so the pin's base sits on the point.
     */
    public static Style createPointStyle(PointVisualizer icon, int zoom, String colorField, String labelField, String font, Integer labelSize, Color fontColor) {
        PointSymbolizer pointSym = null;
        if (ListUtils.in(icon, PointVisualizer.DOT, PointVisualizer.SMALL_DOT, PointVisualizer.SMALLER_DOT, PointVisualizer.DOT_LARGE)) {
            Stroke stroke = null;
            Fill fill = Fill.NULL;
            fill = sf.createFill(ff.property(colorField), ff.literal(1.0f));
            String mark = null;
            float size = 0;
            switch (icon) {
                case DOT_LARGE:
                    stroke = sf.createStroke(ff.literal(Color.GRAY), ff.literal(1.0f));
                    mark = "Square";
                    size = 8;
                    break;
                case DOT:
                    stroke = sf.createStroke(ff.literal(Color.GRAY), ff.literal(1.0f));
                    mark = "Square";
                    size = 5;
                    break;
                case SMALL_DOT:
                    stroke = sf.createStroke(ff.property(colorField), ff.literal(1.0f));
                    mark = "Circle";
                    size = 3;
                    break;
                case SMALLER_DOT:
                    stroke = sf.createStroke(ff.property(colorField), ff.literal(1.0f));
                    mark = "Circle";
                    size = 2;
                    break;
                default:
                    break;
            }
            Mark markSymbol = sf.createMark(ff.literal(mark), stroke, fill, ff.literal(size), ff.literal(0));
            Graphic graphic = sf.createDefaultGraphic();
            // The default graphic's symbols are cleared so only the chosen mark is drawn.
            graphic.graphicalSymbols().clear();
            graphic.graphicalSymbols().add(markSymbol);
            graphic.setSize(ff.literal(size));
            pointSym = sf.createPointSymbolizer(graphic, null);
        } else if (icon == PointVisualizer.WAYPOINT) {
            Graphic graphic = sf.createDefaultGraphic();
            graphic.graphicalSymbols().clear();
            graphic.graphicalSymbols().add(sf.createExternalGraphic(IconUtils.getSmallIcon("waypoint_white.png"), "png"));
            graphic.setAnchorPoint(sf.createAnchorPoint(ff.literal(0.5), ff.literal(0.0)));
            pointSym = sf.createPointSymbolizer(graphic, null);
        }

        if (labelField != null) {
            return SLD.wrapSymbolizers(pointSym, createLabelStyle(zoom, labelField, font, labelSize, fontColor));
        } else {
            return SLD.wrapSymbolizers(pointSym);
        }
    }

    /**
     * The outline has a fixed colour and a width of 1.5. The fill colour comes from the fillColor
     * attribute at the given opacity, and a null fillColor leaves an outline-only polygon.
     */
    public static Style createPolygonStyle(int zoom, Color outlineColor, String fillColor, float opacity, String labelField, String font, Integer labelSize, Color fontColor) {
        Stroke stroke = sf.createStroke(ff.literal(outlineColor), ff.literal(1.5f));
        Fill fill = Fill.NULL;
        if (fillColor != null) {
            fill = sf.createFill(ff.property(fillColor), ff.literal(opacity));
        }
        PolygonSymbolizer polySym = sf.createPolygonSymbolizer(stroke, fill, null);

        if (labelField == null) {
            return SLD.wrapSymbolizers(polySym);
        }

        TextSymbolizer textSym = createLabelStyle(zoom, labelField, font, labelSize, fontColor);
        // A goodness-of-fit of 0 keeps a polygon label from being dropped when it does not fit
        // inside the shape.
        textSym.getOptions().put("goodnessOfFit", "0");

        return SLD.wrapSymbolizers(polySym, textSym);
    }

    public static Style createLineStyle(int zoom, String lineColor, float opacity, float width, String labelField, String font, Integer labelSize, Color fontColor) {
        // Colour is read per feature from the lineColor attribute, while width and opacity are the
        // same for every line.
        Stroke stroke = sf.createStroke(ff.property(lineColor), ff.literal(width), ff.literal(opacity));
        LineSymbolizer lineSym = sf.createLineSymbolizer(stroke, null);

        if (labelField == null) {
            return SLD.wrapSymbolizers(lineSym);
        }

        TextSymbolizer textSym = createLabelStyle(zoom, labelField, font, labelSize, fontColor);
        return SLD.wrapSymbolizers(lineSym, textSym);
    }


    /**
     * A given font name replaces only the family and keeps the default style, weight and size. The
     * size is then overwritten with labelSize if set. Otherwise it is 19 below zoom 10, 15 from
     * zoom 10 to 15, and 12 from zoom 16 up, so zoom 12 gives 15.
     */
    public static TextSymbolizer createLabelStyle(int zoom, String label, String font, Integer labelSize, Color fontColor) {
        Font defaultFont = sf.getDefaultFont();
        if (font != null) {
            defaultFont = sf.createFont(new LiteralExpressionImpl(font), defaultFont.getStyle(), defaultFont.getWeight(), defaultFont.getSize());
        }

        // Without an explicit size, labels get smaller as the map zooms in
        defaultFont.setSize(new LiteralExpressionImpl(labelSize != null ?
                labelSize
                : zoom < 10 ? 19
                : zoom < 16 ? 15
                : 12));

        // Text is filled with fontColor, or black when none is given, and takes its content from
        // the label attribute. It is anchored at its bottom centre and shifted 5 up so it sits
        // above the point.
        return sf.createTextSymbolizer(sf.createFill(ff.literal(fontColor != null ? fontColor : Color.BLACK)), new Font[]{defaultFont}, null, ff.property(label),
                sf.createPointPlacement(sf.createAnchorPoint(ff.literal(0.5), ff.literal(0.0)), sf.createDisplacement(ff.literal(0), ff.literal(5)), ff.literal(0)), null);
    }

    /**
     * Takes longitude x and latitude y in EPSG:4326 and returns the EPSG:3857 coordinate, or logs
     * and returns null if the transform fails. A latitude of 89 is first clamped to 85.051128.
     */
    private Coordinate setupConverter(double x, double y) {
        try {
            // Clamp latitude to the limits of the web mercator projection
            if (y > 85.051129) {
                y = 85.051128;
            }
            if (y < -85.051129) {
                y = -85.051128;
            }
            Coordinate source = new Coordinate(x, y);
            Coordinate transformed = new Coordinate(x, y);
            MathTransform transform = CRS.findMathTransform(CRS_STANDARD, CRS_MAP, false);

            // The transform writes its result into the second coordinate, so that coordinate's
            // starting values are overwritten.
            JTS.transform(source, transformed, transform);
            return transformed;

        } catch (Exception ex) {
            LOGGER.error("Error while creating map bounds", ex);
            return null;
        }
    }

    private class PaintingState {
        int zoom;
        Rectangle bounds;
        BufferedImage cache;
        Future cancel;
        Future drawing;
    }
}
