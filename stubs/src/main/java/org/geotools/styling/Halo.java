// Stand-in for the outside library GeoTools (gt-main styling): a halo around label text (the program passes none).
package org.geotools.styling;

public class Halo {
}
