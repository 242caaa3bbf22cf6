package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.geocaching.GcDatabaseAndroid;

import java.util.Vector;

/**
 * search for POIs over all POI sources
 * 
 */
public class PoiSearch {

	/** class name for logging */
	private static final String CLASS_NAME = PoiSearch.class.getName();
	
	/**
	 * find all Pois with given description
	 * 
	 * @param description to search for: to be contained in pois description
	 * @return Vector of all Pois with fitting description
	 */
	public static Vector<Poi> findPois(String description) {
		// Geocaching results come first, then the general POI database; duplicates between the two
		// are kept.
		Vector<Poi> result = new Vector<Poi>();
		Vector<? extends Poi> gcPois = GcDatabaseAndroid.getInstance().findPois(description);
		result.addAll(gcPois);
		Vector<? extends Poi> dbPois = PoiDatabaseAndroid.getInstance().findPois(description);
		result.addAll(dbPois);
		return result;
	}
}
