/*
 * Stand-in for the unserved goober coordinate-transformation library
 * (com.github.goober:coordinate-transformation-library), written from the app's callers
 * (MapServerLayer.getUrl); the projection itself is done by org.locationtech.proj4j.
 */
package com.github.goober.coordinatetransformation.positions;

import com.github.goober.coordinatetransformation.Position;

/**
 * A WGS84 position (EPSG:4326) in degrees.
 */
public class WGS84Position extends Position {

	public WGS84Position(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
