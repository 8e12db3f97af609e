// Stand-in for the outside library GeoTools (gt-main styling): an image that draws a point.
package org.geotools.styling;

import javax.swing.Icon;

import org.opengis.style.GraphicalSymbol;

public class ExternalGraphic implements GraphicalSymbol {

	private final Icon inlineContent;

	public ExternalGraphic(Icon inlineContent, String format) {
		this.inlineContent = inlineContent;
	}

	public Icon getInlineContent() {
		return inlineContent;
	}
}
