/*
 * Stand-in for the unserved goober coordinate-transformation library
 * (com.github.goober:coordinate-transformation-library), written from the app's callers
 * (MapServerLayer.getUrl); the projection itself is done by org.locationtech.proj4j.
 */
package com.github.goober.coordinatetransformation;

/**
 * A position given by two coordinates: latitude/longitude in degrees for WGS84, northing/easting
 * in metres for SWEREF 99.
 */
public abstract class Position {
	protected double latitude;
	protected double longitude;

	protected Position(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
