/*
 * Stand-in for the unserved goober coordinate-transformation library
 * (com.github.goober:coordinate-transformation-library), written from the app's callers
 * (MapServerLayer.getUrl); the projection itself is done by org.locationtech.proj4j.
 */
package com.github.goober.coordinatetransformation.positions;

import com.github.goober.coordinatetransformation.Position;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * A SWEREF 99 position: getLatitude() is the northing (x), getLongitude() the easting (y), both in
 * metres.
 */
public class SWEREF99Position extends Position {

	public enum SWEREFProjection {
		sweref_99_tm
	}

	/**
	 * proj4j 1.4.1 ships no EPSG database (that is the separate proj4j-epsg module), so both systems
	 * are given by their EPSG parameters.
	 */
	private static final CoordinateTransform WGS84_TO_SWEREF_99_TM;
	static {
		CRSFactory crsFactory = new CRSFactory();
		CoordinateReferenceSystem wgs84 = crsFactory.createFromParameters("EPSG:4326", "+proj=longlat +datum=WGS84 +no_defs");
		CoordinateReferenceSystem sweref99tm = crsFactory.createFromParameters("EPSG:3006", "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs");
		WGS84_TO_SWEREF_99_TM = new CoordinateTransformFactory().createTransform(wgs84, sweref99tm);
	}

	/**
	 * Ignores the projection argument: always SWEREF 99 TM, while the library uses the zone it is
	 * given.
	 */
	public SWEREF99Position(WGS84Position position, SWEREFProjection projection) {
		super(0, 0);
		ProjCoordinate projected = new ProjCoordinate();
		WGS84_TO_SWEREF_99_TM.transform(new ProjCoordinate(position.getLongitude(), position.getLatitude()), projected);
		latitude = projected.y;
		longitude = projected.x;
	}
}
