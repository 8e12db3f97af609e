// Stand-in for the outside library com.siggemannen.gribbs: the role a variable plays in a grid import.
package com.siggemannen.gribbs;

public enum GeoType {
	LATITUDE, LONGITUDE, DIMENSION, TIME
}
