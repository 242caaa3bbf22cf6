/*
 * Maps free-text POI type strings and short codes such as "P", "T" or "A" to a fixed set of icon
 * names, and looks those names up in a map of bitmaps that each concrete subclass fills. The base
 * constructor calls the abstract loadIcons, so the map is filled once during construction and
 * afterwards is read through getIcon, getIconByType and getIcons. getIconByType chains the two
 * steps: guessIconNameByType turns a type into a name, falling back to the caller's name for
 * unknown input, and getIcon then falls back to the "default" entry when that name has no bitmap.
 */
package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.libator.Logger;

import java.util.HashMap;

/**
 * general base for POI_ICON definition
 * 
 * 
 */
public abstract class PoiIcon {

	/** class name for logging */
	private static final String CLASS_NAME = PoiIcon.class.getName(); 

	/** POI_ICON-constants */
	/** general */
	public static final String POI_ICON_DEFAULT = "default";

	/**
	 * Nothing in guessIconNameByType ever returns "friend" or "geonames", so these two names are
	 * reached only when passed straight to getIcon or given as the fallback.
	 */
	public static final String POI_ICON_FRIEND = "friend";

	/** place related */
	public static final String POI_ICON_CITY = "city";
	public static final String POI_ICON_GEONAME = "geonames";
	public static final String POI_ICON_EDU = "edu";
	public static final String POI_ICON_ADMINISTRATION = "administration";
	public static final String POI_ICON_SHOP = "shop";
	public static final String POI_ICON_CAMPING = "camping";
	public static final String POI_ICON_RESTAURANT = "restaurant";
	public static final String POI_ICON_HOTEL = "hotel";
	public static final String POI_ICON_SHELTER = "shelter";

	/** nature related */
	public static final String POI_ICON_BOAT = "boat";
	public static final String POI_ICON_FOREST = "forest";
	public static final String POI_ICON_MOUNTAIN = "mountain";
	public static final String POI_ICON_PASS = "pass";
	public static final String POI_ICON_WATERBODY = "waterbody";

	/** group-specific */
	public static final String POI_ICON_OWN = "own";
	public static final String POI_ICON_DISTANCE = "distance";

	/** transportation related */
	public static final String POI_ICON_PARKING = "parking";
	public static final String POI_ICON_RAILWAYSTATION = "railwaystation";
	public static final String POI_ICON_AIRPORT = "airport";
	public static final String POI_ICON_FUEL = "fuel";
	public static final String POI_ICON_RESTAREA = "restarea";

	/** sport related */
	public static final String POI_ICON_FOOTBALL = "football";
	public static final String POI_ICON_SKATE = "skate";

	/** fun related */
	public static final String POI_ICON_PLAYGROUND = "playground";
	public static final String POI_ICON_COTTAGE = "cottage";

	/** tour related */
	public static final String POI_ICON_START = "start";
	public static final String POI_ICON_FINISH = "finish";
	public static final String POI_ICON_RESCUEPOINT = "rescuepoint";

	/** type dependant */
	public static final String POI_ICON_EVENT = "event";
	public static final String POI_ICON_SKIING = "skiing";
	public static final String POI_ICON_EXCURSION = "excursion";
	public static final String POI_ICON_ISLE = "isle";
	public static final String POI_ICON_CLIMBING = "climbing";

	/** geocaching-related */
	public static final String POI_ICON_CACHE = "cache";
	public static final String POI_ICON_CACHE_EARTH = "cacheEarth";
	public static final String POI_ICON_CACHE_EVENT = "cacheEvent";
	public static final String POI_ICON_CACHE_INFO = "cacheInfo";
	public static final String POI_ICON_CACHE_MULTI = "cacheMulti";
	public static final String POI_ICON_CACHE_MYSTI = "cacheMysti";
	public static final String POI_ICON_CACHE_UNAVAILABLE = "cacheUnavailable";
	public static final String POI_ICON_CACHE_UNKNOWN = "cacheUnknown";
	public static final String POI_ICON_CACHE_WHERIGO = "cacheWherigo";
	public static final String POI_ICON_CACHE_FOUND = "cacheFound";

	/** POI_ICONs */
	protected final HashMap<String,Bitmap> icons = new HashMap<String,Bitmap>();

	/**
	 * default I don't support any construction from outside - but to be
	 * instantiated by my derived classes
	 */
	protected PoiIcon() {
		// Field initializers run before this body, so icons already exists when loadIcons fills
		// it; the subclass's own instance fields and constructor body have not run yet, so an
		// implementation of loadIcons can rely only on static state and on icons.
		loadIcons();
	}	

	/**
	 * guess icon-name from description's content
	 * 
	 * @param type POI_ICON type (name or description)
	 * @param fallback fallback to return -- should be valid
	 * @return new POI_ICON name or fallback
	 */
	public String guessIconNameByType(String type, String fallback) {
		// Holds the fallback until a branch replaces it; the QUIZ and MULTI tests further down
		// read this variable, so they match only when the caller passed POI_ICON_CACHE as the
		// fallback.
		String PoiIcon = fallback;
		if (type == null) {
			return PoiIcon;
		}
		// Upper-casing makes every comparison below case-insensitive, e.g. "Parking lot" becomes
		// "PARKING LOT" and is caught by the contains("PARKING") test.
		String typeUC = type.toUpperCase();
		// An empty type such as "" keeps the fallback, just like a null type above.
		if ((typeUC == null) || (typeUC.isEmpty()) || ("".equals(typeUC))) {
			/** no type given, so it's the fallback */
			PoiIcon = fallback;
		} else if (("CITY".equals(typeUC)) || ("STADT".equals(typeUC)) || ("P".equals(typeUC))) {
			PoiIcon = POI_ICON_CITY;
		} else if (("MOUNTAIN".equals(typeUC)) || ("BERG".equals(typeUC)) || ("HILL".equals(typeUC)) || ("T".equals(typeUC))) {
			PoiIcon = POI_ICON_MOUNTAIN;
		} else if ("AIRPORT".equals(typeUC)) {
			PoiIcon = POI_ICON_AIRPORT;
		} else if (("RIVER".equals(typeUC)) || ("WATERBODY".equals(typeUC)) || ("SCHWIMMBAD".equals(typeUC))) {
			PoiIcon = POI_ICON_WATERBODY;
		} else if ("ISLE".equals(typeUC)) {
			PoiIcon = POI_ICON_ISLE;
		} else if ("FOREST".equals(typeUC)) {
			PoiIcon = POI_ICON_FOREST;
		} else if ("RESCUEPOINT".equals(typeUC)) {
			PoiIcon = POI_ICON_RESCUEPOINT;
		} else if ("RAILWAYSTATION".equals(typeUC)) {
			PoiIcon = POI_ICON_RAILWAYSTATION;
		} else if (("EDU".equals(typeUC)) || ("EDUCATION".equals(typeUC))) {
			PoiIcon = POI_ICON_EDU;
		} else if (("ADMINISTRATION".equals(typeUC)) || ("ADM1ST".equals(typeUC)) || ("ADM2ST".equals(typeUC)) ||
				("ADM3ST".equals(typeUC)) || ("ADM2ND".equals(typeUC)) || ("COUNTRY".equals(typeUC)) ||
				("A".equals(typeUC))) {
			PoiIcon = POI_ICON_ADMINISTRATION;
		} else if ("LANDMARK".equals(typeUC)) {
			/** no or unspecified icon so far */
			PoiIcon = POI_ICON_DEFAULT;
		} else if ("EVENT".equals(typeUC)) {
			PoiIcon = POI_ICON_EVENT;
		} else if ("PASS".equals(typeUC)) {
			PoiIcon = POI_ICON_PASS;
		} else if (typeUC.startsWith("CLIMBING")) {
			PoiIcon = POI_ICON_CLIMBING;
		} else if ((typeUC.startsWith("PLAYGROUND")) || (typeUC.contains("SPIELPLATZ"))) {
			PoiIcon = POI_ICON_PLAYGROUND;
		} else if ((typeUC.contains("PARKING")) || (typeUC.contains("PARKPLATZ"))) {
			PoiIcon = POI_ICON_PARKING;
		} else if (("HOTEL".equals(typeUC)) || (typeUC.startsWith("UNTERKUNFT"))) {
			PoiIcon = POI_ICON_HOTEL;
		} else if (("SKATE".equals(typeUC)) || (typeUC.startsWith("SKATEPLATZ"))) {
			PoiIcon = POI_ICON_SKATE;
		} else if (("FOOTBALL".equals(typeUC)) || (typeUC.startsWith("BALLPLATZ")) || (typeUC.startsWith("SPORT"))) {
			PoiIcon = POI_ICON_FOOTBALL;
		} else if (("EXCURSION".equals(typeUC)) || (typeUC.startsWith("AUSFLUG"))) {
			PoiIcon = POI_ICON_EXCURSION;
		} else if (("SKIING".equals(typeUC)) || (typeUC.contains("WINTER"))) {
			PoiIcon = POI_ICON_SKIING;
		} else if ((typeUC.contains("EATING")) || (typeUC.contains("RESTAURANT"))) {
			PoiIcon = POI_ICON_RESTAURANT;
		} else if ((typeUC.contains("SHOP")) || (typeUC.contains("LADEN")) || (typeUC.contains("GESCH\u00c3\u201eFT"))) {
			PoiIcon = POI_ICON_SHOP;
		} else if (("FUEL".equals(typeUC)) || ("GAS STATION".equals(typeUC)) ||
				("FILLING STATION".equals(typeUC)) || ("TANKSTELLE".equals(typeUC))) {
			PoiIcon = POI_ICON_FUEL;
		} else if ("CAMPING".equals(typeUC)) {
			PoiIcon = POI_ICON_CAMPING;
		} else if (("RASTPLATZ".equals(typeUC)) || ("REST AREA".equals(typeUC)) || ("RESTAREA".equals(typeUC))) {
			PoiIcon = POI_ICON_RESTAREA;
		} else if ("SHELTER".equals(typeUC)) {
			PoiIcon = POI_ICON_SHELTER;
		} else if ("COTTAGE".equals(typeUC)) {
			PoiIcon = POI_ICON_COTTAGE;
		} else if ("BOAT".equals(typeUC)) {
			PoiIcon = POI_ICON_BOAT;
		} else if (typeUC.startsWith("OWN")) {
			PoiIcon = POI_ICON_OWN;
		} else if ("DISTANCE".equals(typeUC)) {
			PoiIcon = POI_ICON_DISTANCE;
		} else if ("CACHEFOUND".equals(typeUC)) {
			PoiIcon = POI_ICON_CACHE_FOUND;
		} else if (("CACHEEARTH".equals(typeUC)) || ("EARTHCACHE".equals(typeUC))) {
			PoiIcon = POI_ICON_CACHE_EARTH;
		} else if (("CACHEINFO".equals(typeUC)) || ("REFERENCE POINT".equals(typeUC)) ||
				("VIRTUAL STAGE".equals(typeUC)) || ("PHYSICAL STAGE".equals(typeUC)) ||
				("FINAL LOCATION".equals(typeUC)) || ("TRAILHEAD".equals(typeUC))) {
			PoiIcon = POI_ICON_CACHE_INFO;
		} else if (("CACHEUNKNOWN".equals(typeUC)) || ("UNKNOWN CACHE".equals(typeUC)) ||
				((typeUC.startsWith("UNKNOWN")) && (typeUC.endsWith("CACHE"))) ||
				(("QUIZ".equals(typeUC)) && (PoiIcon.equals(POI_ICON_CACHE)))) {
			PoiIcon = POI_ICON_CACHE_UNKNOWN;
		} else if ("CACHEUNAVAILABLE".equals(typeUC)) {
			PoiIcon = POI_ICON_CACHE_UNAVAILABLE;
		} else if (("CACHEEVENT".equals(typeUC)) || ("EVENT CACHE".equals(typeUC)) ||
				((typeUC.startsWith("EVENT")) && (typeUC.endsWith("CACHE")))) {
			PoiIcon = POI_ICON_CACHE_EVENT;
		} else if (("CACHEWHERIGO".equals(typeUC)) || ("WHERIGO CACHE".equals(typeUC)) ||
				((typeUC.startsWith("WHERIGO")) && (typeUC.indexOf("CACHE") >= 0))) {
			PoiIcon = POI_ICON_CACHE_WHERIGO;
		} else if (("CACHEMULTI".equals(typeUC)) || ("MULTICACHE".equals(typeUC)) || ("MULTI-CACHE".equals(typeUC)) ||
				(("MULTI".equals(typeUC)) && (PoiIcon.equals(POI_ICON_CACHE)))) {
			PoiIcon = POI_ICON_CACHE_MULTI;
		} else if (("CACHEMYSTI".equals(typeUC)) || ("MYSTICACHE".equals(typeUC))) {
			PoiIcon = POI_ICON_CACHE_MYSTI;
		} else if ((typeUC.indexOf("CACHE") >= 0) || ("LETTERBOX HYBRID".equals(typeUC))) {
			PoiIcon = POI_ICON_CACHE;
		} else if ("START".equals(typeUC)) {
			// "START", "FINISH" and "END" are exact matches, so placing them after the cache tests
			// does not change their result.
			PoiIcon = POI_ICON_START;
		} else if (("FINISH".equals(typeUC)) || ("END".equals(typeUC))) {
			PoiIcon = POI_ICON_FINISH;
		} else {
			/** no icon for here */
			Logger.debug(CLASS_NAME,"guessIconByType","no icon for: "+type+" "+typeUC+" using default");
			// Unmatched types, e.g. "BAKERY", are logged at debug level with both the original and
			// the upper-cased text, and the caller's fallback is returned.
			PoiIcon = fallback;
		}
		return PoiIcon;
	}

	/**
	 * get icon by type of POI_ICON
	 * 
	 * @param type type of POI_ICON
	 * @param fallback name of icon for fallback
	 * @return icon or null if none found even for fallback
	 */
	public Bitmap getIconByType(String type, String fallback) {
		Bitmap result = null;
		// The result is null only if neither the guessed name nor "default" has a bitmap in icons.
		String iconName = guessIconNameByType(type,fallback);
		result = getIcon(iconName);
		return result;
	}

	/**
	 * get icon by name 
	 * 
	 * @param name
	 * @return icon or null if failed even for "default"
	 */
	public Bitmap getIcon(String name) {
		Bitmap result = null;
		// HashMap.get returns null both for a name that was never loaded and for a null name, so
		// either case takes the fallback below.
		result = icons.get(name);
		if (result == null) {
			// If the "default" icon itself failed to load, this also yields null and the caller
			// receives null.
			result = icons.get(POI_ICON_DEFAULT);
		}
		return result;
	}

	/**
	 * @return icons
	 */
	public HashMap<String,Bitmap> getIcons() {
		// Returns the live map, not a copy, so any change a caller makes affects every later
		// lookup.
		return icons;
	}

	/**
	 * load icons
	 */
	protected abstract void loadIcons();

	/**
	 * load icon with given name and resource-Id into icons
	 * 
	 * @param name 
	 * @param resourceId
	 */
	protected abstract void loadIcon(final String name, final int resourceId);

}
