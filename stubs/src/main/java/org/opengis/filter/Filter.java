// Stand-in for the outside library GeoAPI (org.opengis.filter): a test on a feature.
package org.opengis.filter;

public interface Filter {

	boolean evaluate(Object object);
}
