/*
 * Builds a GeoTools feature layer for one geometry type. Its features carry a geometry, a label
 * and a colour attribute, and its style is picked from the icon choice and the geometry type.
 * Features added to the features list make up the layer's collection. If building the type or
 * style throws, the error is logged and the type, collection, style and layer fields may stay
 * null.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.results.graph.geo.options.AWaypointRenderer;
import com.torvirix.filerunner.view.results.graph.geo.options.PointVisualizer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.map.FeatureLayer;
import org.geotools.map.Layer;
import org.geotools.styling.SLD;
import org.geotools.styling.Style;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeometryCollection {

    private static final String COLOR_ATTRIBUTE = "color";
	private static final String LABEL_PROPERTY = "label";
    
    SimpleFeatureBuilder featureBuilder;
    /**
     * The feature collection below is built over this list.
     */
    List<SimpleFeature> features = new ArrayList<>();
    SimpleFeatureCollection collection;
    Style shpStyle;
    Layer shpLayer;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(GeometryCollection.class);
    
    public GeometryCollection(final String type, final int srid, final int zoom, PointVisualizer icon, String font, Integer size, Color fontColor){
        try{
			// Feature type spec string: for type "Point" and srid 4326 it reads
			// "the_geom:Point:srid=4326,label:String,color:String".
			SimpleFeatureType featureType = DataUtilities.createType(
					"Location", 
					"the_geom:" + type + ":srid=" + srid + "," +
							LABEL_PROPERTY + ":String," +
							COLOR_ATTRIBUTE + ":String"
			);
			featureBuilder = new SimpleFeatureBuilder(featureType);
            
			collection = new ListFeatureCollection(featureType, features);
			// PointVisualizer.EMPTY means text labels only, whatever the geometry type. Otherwise
			// "Point" and "LineString" get their own styles, and every other type string gets the
			// polygon style.
			if (icon == PointVisualizer.EMPTY) {
				shpStyle = SLD.wrapSymbolizers(AWaypointRenderer.createLabelStyle(zoom, LABEL_PROPERTY, font, size, fontColor));
			} else if (type.equals("Point")) {
				shpStyle = AWaypointRenderer.createPointStyle(icon, zoom, COLOR_ATTRIBUTE, LABEL_PROPERTY, font, size, fontColor);
			} else if (type.equals("LineString")) {
				shpStyle = AWaypointRenderer.createLineStyle(zoom, COLOR_ATTRIBUTE, 0.9f, 2, LABEL_PROPERTY, font, size, fontColor);
			} else {
				shpStyle = AWaypointRenderer.createPolygonStyle(zoom, Color.BLACK, COLOR_ATTRIBUTE, 0.5f, LABEL_PROPERTY, font, size, fontColor);
			}
            shpLayer = new FeatureLayer(collection, shpStyle);
            
        }
        catch(Exception ex){
            LOGGER.error("Error creating feature layer", ex);
        }
    }
}
