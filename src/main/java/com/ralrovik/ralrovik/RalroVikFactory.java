/*
 * Holds one platform-specific implementation of the app's shared services, found by class name at
 * runtime. getInstance reads the "RalroVikFactory" system property, creates the named class by
 * reflection on first use and returns that same object afterwards. The abstract methods give
 * access to configuration, map data and images, the POI and geocaching databases, broadcasts and
 * running work on the UI thread.
 */
package com.ralrovik.ralrovik;

import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.geocaching.GcDatabase;
import com.ralrovik.ralrovik.gps.NmeaPosition;
import com.ralrovik.ralrovik.map.MapImage;
import com.ralrovik.ralrovik.map.MapImageCache;
import com.ralrovik.ralrovik.map.MapImageDatabaseService;
import com.ralrovik.ralrovik.map.MapImageRenderer;
import com.ralrovik.ralrovik.poi.PoiDatabase;
import com.ralrovik.ralrovik.poi.PoiIcon;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.io.Serializable;

/**
 * Factory for platform specific implementations, class name taken from system property "RalroVikFactory"
 */
public abstract class RalroVikFactory {

    /**
     * The implementation class is named by the "RalroVikFactory" system property, which
     * RalroVikApp.onCreate sets before first use.
     */
    private static final String CLASS_NAME = RalroVikFactory.class.getName();

    /**
     * For singleton
     */
    private static RalroVikFactory INSTANCE;



    public static RalroVikFactory getInstance() {

        // With the property unset, nothing is created and null is returned.
        if ((INSTANCE == null)
            && (System.getProperty("RalroVikFactory") != null)) {

            try {
                // Class.newInstance needs a public no-argument constructor in the named subclass.
                INSTANCE = (RalroVikFactory)Class.forName(System.getProperty("RalroVikFactory")).newInstance();
            } catch (Exception e) {
                // On failure INSTANCE stays null, so this call returns null and the next call
                // tries again.
                Logger.fatal(CLASS_NAME, "static", "Could not find Factory-Class: " + System.getProperty("RalroVikFactory"));
            }
        }

        return INSTANCE;
    }


    // ------------------------------------------------------------
    /**
     * @return the NMEAPosition
     */
    public abstract NmeaPosition getNMEAPosition();


    public abstract Configuration getConfig();


    public abstract boolean isMobile();

    public abstract void broadcast(String action);

    public abstract void broadcast(String action, String key, String value);

    public abstract void broadcast(String action, String key, Serializable value);

    public abstract void runOnUiThread (Runnable runnable);

    public abstract MapData getMapData();

    public abstract PoiDatabase getPoiDatabase();

    public abstract MapImageCache getMapImageCache();

	public abstract MapImageDatabaseService getMapImageDatabaseService();

    public abstract GcDatabase getGcDatabase();

    public abstract MapImage createMapImage (MapServer ms, int lat, int lon, int zoom);

    public abstract PoiIcon getPoiIcon();

    public abstract MapImageRenderer getMapImageRenderer();
}
