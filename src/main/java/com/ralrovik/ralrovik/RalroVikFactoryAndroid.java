/*
 * Supplies the Android implementations of the RalroVikFactory services, mostly by returning their
 * singletons. It also routes broadcasts and UI work through the current activity when one exists.
 * The three broadcast overloads build an Intent, optionally with one extra, and hand it to
 * RalroVikApp.sendBroadcastStatic. That call runs on the activity's UI thread, or directly on the
 * calling thread when AbstractRalroVikActivity.getRalroVik() returns null. runOnUiThread and
 * isMobile also depend on that activity reference and fall back when it is null.
 */
package com.ralrovik.ralrovik;

import android.content.Intent;

import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.geocaching.GcDatabase;
import com.ralrovik.ralrovik.geocaching.GcDatabaseAndroid;
import com.ralrovik.ralrovik.gps.NmeaPosition;
import com.ralrovik.ralrovik.map.MapImage;
import com.ralrovik.ralrovik.map.MapImageAndroid;
import com.ralrovik.ralrovik.map.MapImageCache;
import com.ralrovik.ralrovik.map.MapImageCacheAndroid;
import com.ralrovik.ralrovik.map.MapImageDatabaseService;
import com.ralrovik.ralrovik.map.MapImageDatabaseServiceAndroid;
import com.ralrovik.ralrovik.map.MapImageRenderer;
import com.ralrovik.ralrovik.map.MapImageRendererAndroid;
import com.ralrovik.ralrovik.poi.PoiDatabase;
import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.ralrovik.poi.PoiIcon;
import com.ralrovik.ralrovik.poi.PoiIconAndroid;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.io.Serializable;

public class RalroVikFactoryAndroid extends RalroVikFactory {
    final static private String CLASS_NAME = RalroVikFactoryAndroid.class.getName();

    @Override
    public Configuration getConfig() {
        return ConfigurationAndroid.getInstance();
    }
    /**
     * getNMEAPosition returns the shared NmeaPosition singleton itself rather than an
     * Android-specific class, unlike its neighbours.
     */
    public MapData getMapData() {return MapDataAndroid.getInstance();}
    public PoiIcon getPoiIcon() {return PoiIconAndroid.getInstance();}
    public NmeaPosition getNMEAPosition() {return NmeaPosition.getInstance();}


    /**
     * Unlike the two overloads below, this one skips the RalroVikApp.getContext() check. With an
     * activity present, Activity.runOnUiThread runs the send at once if already on the UI thread
     * and posts it otherwise; without one, the send happens on the caller's thread.
     */
    public void broadcast(final String intentName) {
        if ( AbstractRalroVikActivity.getRalroVik() != null ) {
            AbstractRalroVikActivity.getRalroVik().runOnUiThread(new Runnable() {
                     public void run() {
                         RalroVikApp.sendBroadcastStatic(new Intent(intentName));
                     }
                 });
        }else{
            RalroVikApp.sendBroadcastStatic(new Intent(intentName));
        }
    }
    /**
     * The extra is logged and attached before dispatch. If RalroVikApp has no context, nothing is
     * sent and only a warning is logged.
     */
    public void broadcast(final String intentName, final String valueName, final String value) {
        if ( RalroVikApp.getContext() != null )  {
            final Intent intent = new Intent(intentName);
            Logger.debug(CLASS_NAME, "broadcast", valueName + ": " + value);
            intent.putExtra(valueName, value);

            if ( AbstractRalroVikActivity.getRalroVik() != null ) {
                AbstractRalroVikActivity.getRalroVik().runOnUiThread(new Runnable() {
                    public void run() {
                        RalroVikApp.sendBroadcastStatic(intent);
                    }
                });
            }else{
                RalroVikApp.sendBroadcastStatic(intent);
            }
        }else{
            Logger.warn(CLASS_NAME, "broadcast", "no RalroVikActivity");
        }
    }
    /**
     * Same flow as the String overload, except the value goes through the Serializable putExtra
     * overload and the log line uses its toString.
     */
    public void broadcast(final String intentName, final String valueName, final Serializable value) {
        if ( RalroVikApp.getContext() != null )  {
            final Intent intent = new Intent(intentName);
            Logger.debug(CLASS_NAME, "broadcast", valueName + ": " + value);
            intent.putExtra(valueName, value);

            if ( AbstractRalroVikActivity.getRalroVik() != null ) {
                AbstractRalroVikActivity.getRalroVik().runOnUiThread(new Runnable() {
                    public void run() {
                        RalroVikApp.sendBroadcastStatic(intent);
                    }
                });
            }else{
                RalroVikApp.sendBroadcastStatic(intent);
            }
        }else{
            Logger.warn(CLASS_NAME, "broadcast", "no RalroVikActivity");
        }
    }

    /**
     * With no current activity the runnable is dropped, neither run nor logged, so callers cannot
     * rely on it executing.
     */
    public void runOnUiThread(Runnable run) {
        if ( AbstractRalroVikActivity.getRalroVik() != null ) {
            AbstractRalroVikActivity.getRalroVik().runOnUiThread(run);
        }
    }

    public PoiDatabase getPoiDatabase() {return PoiDatabaseAndroid.getInstance();}

    public GcDatabase getGcDatabase() {return GcDatabaseAndroid.getInstance();}

    public MapImageRenderer getMapImageRenderer() {return MapImageRendererAndroid.getInstance();}

	public MapImageDatabaseService getMapImageDatabaseService() {return MapImageDatabaseServiceAndroid.getInstance();}

	/**
	 * Creates a fresh MapImageAndroid on every call, passing mapServer and x, y, z through
	 * unchanged.
	 */
	public MapImage createMapImage(MapServer mapServer, int x, int y, int z) {return new MapImageAndroid(mapServer, x, y, z);}

	/**
	 * Defaults to true when no activity is registered, so code running while getRalroVik() is null
	 * treats the device as mobile.
	 */
	public boolean isMobile() {
		if(AbstractRalroVikActivity.getRalroVik() != null ) {
			return AbstractRalroVikActivity.getRalroVik().isMobile();
		}
		return true;
	}

	public MapImageCache getMapImageCache() {return MapImageCacheAndroid.getInstance();}

}
