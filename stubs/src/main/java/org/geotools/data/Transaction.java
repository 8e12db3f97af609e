// Stand-in for the outside library GeoTools (gt-main): a data store transaction (the stand-in readers only read, so it carries nothing).
package org.geotools.data;

public interface Transaction {
}
