/*
 * Fills the shared icon map from Android drawable resources and exposes a single instance created
 * when the class is initialised. Creating that instance runs the PoiIcon constructor, which calls
 * loadIcons here, so the first use of the class decodes every drawable through the app's static
 * Resources. loadIcons registers one drawable for each icon-name constant of PoiIcon under that
 * constant as key, and loadIcon decodes each resource, skipping any that fails so that later
 * lookups of that name fall back to "default".
 */
package com.ralrovik.ralrovik.poi;

import android.graphics.BitmapFactory;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;

/**
 * Android-specific implementation for PoiIcons
 *
 */
public class PoiIconAndroid extends PoiIcon {

    /**
     * class name for logging
     */
    private static final String CLASS_NAME = PoiIconAndroid.class.getName();

    /**
     * instance to reference for this singleton
     */
    private static final PoiIconAndroid INSTANCE = new PoiIconAndroid();

    /**
     * protected to at least ensure singleton here
     */
    protected PoiIconAndroid() {
    }

    /**
     * get INSTANCE
     *
     * @return INSTANCE
     */
    public static PoiIconAndroid getInstance() {
        // Always the same object; its icons were loaded while the class was initialised, and
        // nothing in this class loads them again, so icons that failed then stay missing.
        return INSTANCE;
    }

    /**
     * load icons
     */
    @Override
    protected void loadIcons() {
        // "default" is the entry getIcon falls back to for every missing name; if it fails to
        // load, lookups of any missing name return null.
        loadIcon(PoiIcon.POI_ICON_DEFAULT, R.drawable.poi_default);
        loadIcon(PoiIcon.POI_ICON_CITY, R.drawable.poi_city);
        loadIcon(PoiIcon.POI_ICON_GEONAME, R.drawable.poi_geonames);
        loadIcon(PoiIcon.POI_ICON_MOUNTAIN, R.drawable.poi_mountain);
        loadIcon(PoiIcon.POI_ICON_AIRPORT, R.drawable.poi_airport);
        loadIcon(PoiIcon.POI_ICON_WATERBODY, R.drawable.poi_waterbody);
        loadIcon(PoiIcon.POI_ICON_ISLE, R.drawable.poi_isle);
        loadIcon(PoiIcon.POI_ICON_FOREST, R.drawable.poi_forest);
        loadIcon(PoiIcon.POI_ICON_RAILWAYSTATION, R.drawable.poi_railwaystation);
        loadIcon(PoiIcon.POI_ICON_EDU, R.drawable.poi_edu);
        loadIcon(PoiIcon.POI_ICON_OWN, R.drawable.poi_own);
        loadIcon(PoiIcon.POI_ICON_ADMINISTRATION, R.drawable.poi_administration);
        loadIcon(PoiIcon.POI_ICON_EVENT, R.drawable.poi_event);
        loadIcon(PoiIcon.POI_ICON_PASS, R.drawable.poi_pass);
        loadIcon(PoiIcon.POI_ICON_CLIMBING, R.drawable.poi_climbing);
        loadIcon(PoiIcon.POI_ICON_PLAYGROUND, R.drawable.poi_playground);
        loadIcon(PoiIcon.POI_ICON_PARKING, R.drawable.poi_parking);
        loadIcon(PoiIcon.POI_ICON_HOTEL, R.drawable.poi_hotel);
        loadIcon(PoiIcon.POI_ICON_SKATE, R.drawable.poi_skate);
        loadIcon(PoiIcon.POI_ICON_FOOTBALL, R.drawable.poi_football);
        loadIcon(PoiIcon.POI_ICON_EXCURSION, R.drawable.poi_excursion);
        loadIcon(PoiIcon.POI_ICON_SKIING, R.drawable.poi_skiing);
        loadIcon(PoiIcon.POI_ICON_RESTAURANT, R.drawable.poi_restaurant);
        loadIcon(PoiIcon.POI_ICON_SHOP, R.drawable.poi_shop);
        loadIcon(PoiIcon.POI_ICON_FUEL, R.drawable.poi_fuel);
        loadIcon(PoiIcon.POI_ICON_CAMPING, R.drawable.poi_camping);
        loadIcon(PoiIcon.POI_ICON_RESTAREA, R.drawable.poi_restarea);
        loadIcon(PoiIcon.POI_ICON_START, R.drawable.poi_start);
        loadIcon(PoiIcon.POI_ICON_FINISH, R.drawable.poi_finish);
        loadIcon(PoiIcon.POI_ICON_FRIEND, R.drawable.poi_friend);
        loadIcon(PoiIcon.POI_ICON_DISTANCE, R.drawable.poi_distance);
        loadIcon(PoiIcon.POI_ICON_SHELTER, R.drawable.poi_shelter);
        loadIcon(PoiIcon.POI_ICON_COTTAGE, R.drawable.poi_cottage);
        loadIcon(PoiIcon.POI_ICON_BOAT, R.drawable.poi_boat);
        loadIcon(PoiIcon.POI_ICON_RESCUEPOINT, R.drawable.poi_rescuepoint);
        loadIcon(PoiIcon.POI_ICON_CACHE, R.drawable.poi_cache);
        loadIcon(PoiIcon.POI_ICON_CACHE_EVENT, R.drawable.poi_cache_event);
        loadIcon(PoiIcon.POI_ICON_CACHE_MULTI, R.drawable.poi_cache_multi);
        loadIcon(PoiIcon.POI_ICON_CACHE_MYSTI, R.drawable.poi_cache_mysti);
        loadIcon(PoiIcon.POI_ICON_CACHE_UNAVAILABLE, R.drawable.poi_cache_unavailable);
        loadIcon(PoiIcon.POI_ICON_CACHE_UNKNOWN, R.drawable.poi_cache_unknown);
        loadIcon(PoiIcon.POI_ICON_CACHE_EARTH, R.drawable.poi_cache_earth);
        loadIcon(PoiIcon.POI_ICON_CACHE_INFO, R.drawable.poi_cache_info);
        loadIcon(PoiIcon.POI_ICON_CACHE_WHERIGO, R.drawable.poi_cache_wherigo);
        loadIcon(PoiIcon.POI_ICON_CACHE_FOUND, R.drawable.poi_cache_found);
    }

    /**
     * load icon with given name and resource-Id into icons
     *
     * @param name       to use
     * @param resourceId to get from ressources
     */
    @Override
    protected void loadIcon(final String name, final int resourceId) {
        try {
            // The Resources come from a static accessor on the application class rather than from
            // a caller, because loading runs during class initialisation where no context is
            // passed in.
            android.content.res.Resources resources = RalroVikApp.getResourcesStatic();
            // BitmapFactory.decodeResource returns null for a resource it cannot decode; the
            // wrapper is checked with isValid below, and an invalid icon is only logged, leaving
            // its name absent from the map.
            Bitmap icon = new BitmapAndroid(BitmapFactory.decodeResource(resources, resourceId));
            if (!icon.isValid()) {
                Logger.warn(CLASS_NAME, "loadIcon", "no icon for: " + name);
            } else {
                if (icons != null) {
                    // HashMap.put replaces any bitmap stored earlier under the same name.
                    icons.put(name, icon);
                } else {
                    Logger.warn(CLASS_NAME, "loadIcon", "no hashmap for icons");
                }
            }
        } catch (Throwable tt) {
            // Catching Throwable, which includes errors such as running out of memory while
            // decoding, keeps one bad resource from aborting loadIcons and with it the
            // construction of the singleton.
            Logger.warn(CLASS_NAME, "loadIcon", "no icon for: " + name);
            Logger.warn(CLASS_NAME, "loadIcon", tt);
        }
    }

}
