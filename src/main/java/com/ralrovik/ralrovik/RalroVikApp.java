/*
 * Application object that sets up the runtime once per process and gives static access to itself.
 * onCreate stores a static reference, names the platform factory, loads the configuration,
 * configures logging and fills screen-dependent defaults. It then starts the map database, speech,
 * Bluetooth LE and GPS services and registers itself as a shutdown hook whose run stops them
 * again. Static Intent fields record which services this process started, so each start happens
 * once and each stop clears the record. Until onCreate has stored the instance, the static helpers
 * return null or "NOT FOUND", or do nothing.
 */
package com.ralrovik.ralrovik;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ralrovik.ralrovik.ble.RalroVikBleSensorListener;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.geocaching.GeocachingFileImporter;
import com.ralrovik.ralrovik.gps.GpsServiceAndroid;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik.map.MapImageDatabaseServiceAndroid;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik.speech.SpeechService;
import com.ralrovik.ble.BleSensorsService;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.CustomExceptionHandler;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.PermissionRequester;

import java.io.File;
import java.util.Locale;

public class RalroVikApp
        extends Application
		implements Runnable, RalroVikConfigKeys {


    private static final String CLASS_NAME = RalroVikApp.class.getName();

    // static instance
    private static RalroVikApp instance;

    /**
     * Each Intent is non-null only between its start method and its stop method. The start method
     * skips when the field is set, and the stop method resets it to null.
     */
    private static Intent ttsService = null;
    private static Intent mapDbService = null;
    private static Intent bluetoothLEService = null;
    private static Intent gpsService = null;

    /**
     * Static, so a later onCreate in the same process does not register a second hook.
     */
    private static boolean shutdownHookInstalled = false;
    
    /**
     * Starts true and changes only through setShownFirstTime.
     */
    private static boolean shownFirstTime = true;


    // ------------------------------------------------------------
	@Override
    public void onCreate() {
        // The static instance and the factory property are set before any other work here. Without
        // the instance, getContext and getStringStatic give null or "NOT FOUND". Without the
        // property, RalroVikFactory.getInstance returns null.
        super.onCreate();

        // fill static instance
        instance = this;

        // prepare basic environment
        System.setProperty("RalroVikFactory", "com.ralrovik.ralrovik.RalroVikFactoryAndroid");

		String datadir;

        // check - data directory available?
		if (Configuration.getExistingDataDirectory (new String[] {"ator", "ralrovik"}, this) == null) {
            // request storage permission
            PermissionRequester permReq = new PermissionRequester(this);
            // Permission is requested only when no existing data directory is found. onCreate does
            // not wait for the answer and loads the configuration anyway.
            permReq.requestStoragePermission();
        }

        //--------------------------------------------------------
        // load configuration
        Configuration.getInstance(); // preload config

        // set logging settings from configuration
        if ((Logger.isFileLoggingEnabled() == false)
                && (Configuration.getInstance().getValue ("ator.dataDir") != null)
                && (!Configuration.getInstance().getValue ("ator.dataDir").equals("NONE_VALUE"))) {
            // Reached only when file logging is still off and ator.dataDir holds a real path
            // rather than being missing or the "NONE_VALUE" marker. The log file is log.txt inside
            // that directory.
            datadir = Configuration.getInstance().getValue ("ator.dataDir");
            Logger.info (CLASS_NAME, "onCreate", "enable filelogging: " + datadir);
            if (Logger.enableFileLogging (datadir + File.separatorChar + "log.txt")) {
                // The debug and trace class lists are applied only after file logging has actually
                // been enabled.
                Logger.info (CLASS_NAME, "onCreate", "set debug and trace classes");
                String debugClasses = Configuration.getInstance().getValue("ator.log.debug.classes");
                if (debugClasses != null) {
                    Logger.info(CLASS_NAME, "onCreate", "set debugClasses: " + debugClasses);
                    Logger.setDebugClassNames(debugClasses);
                }
                String traceClasses = Configuration.getInstance().getValue("ator.log.trace.classes");
                if (traceClasses != null) {
                    Logger.info(CLASS_NAME, "onCreate", "set traceClasses: " + traceClasses);
                    Logger.setTraceClassNames(traceClasses);
                }
            }
        } else {
            // This branch is also taken when file logging was already on.
            Logger.info (CLASS_NAME, "onCreate", "normal logging");
        }
        // A stored level takes priority over the logger's current one. Writing it back ensures the
        // key exists, and setLoglevel narrows the value to int.
        long logLevel = Configuration.getInstance().getLongValue ("ator.log.level", Logger.getLogLevelInt());

        // fill config and set loglevel
        Configuration.getInstance().setValue ("ator.log.level", logLevel);
        Logger.setLoglevel((int) logLevel);

        // install custom exception handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            // The check above means a repeated onCreate does not replace a handler that is already
            // installed.
            Logger.debug(CLASS_NAME, "onCreate", "install CustomExceptionHandler");
            Thread.setDefaultUncaughtExceptionHandler( new CustomExceptionHandler("ralrovik"));
        }

        // preset for icon size: 1/3 of xdpi, rounded down to n*12, at least 48px, max 168px
        float dpi = getResources().getDisplayMetrics().xdpi;

        // Filled only when the key is unset or "NONE_VALUE", so a saved icon size is kept.
        if ( (Configuration.getInstance().getValue ("ator.iconSize") == null)
                || ("NONE_VALUE".equals(Configuration.getInstance().getValue ("ator.iconSize")))) {
            // Example: xdpi 320 gives 320/3/12 = 8.9, truncated to 8, times 12 = 96. xdpi 120
            // gives 36, which is raised to 48. xdpi 600 gives 192, which is capped at 168.
            int iconsize = (int) (dpi/3 /12) * 12;
            iconsize = Math.max (48, iconsize);
            iconsize = Math.min (168, iconsize);
            Logger.info (CLASS_NAME, "onCreate", "iconsize: "+dpi+" -> "+iconsize);
            Configuration.getInstance().setValue("ator.iconSize", iconsize);
        }

        // preset for default zoomlevel: depending on xdpi (dpi/100), minus 1, at least 1, at most 5
        dpi = getResources().getDisplayMetrics().xdpi;
        if ( (Configuration.getInstance().getValue ("map.zoom.default") == null)
                || ("NONE_VALUE".equals(Configuration.getInstance().getValue ("map.zoom.default")))) {
            // Example: xdpi 320 gives 3 - 1 = 2. xdpi 160 gives 0, which is raised to 1. xdpi 800
            // gives 7, which is capped at 5. The value is set only when the key is missing or
            // "NONE_VALUE".
            int zoom = ((int) (dpi/100)) - 1;
            zoom = Math.max (1, zoom);
            zoom = Math.min (5, zoom);

            Logger.info (CLASS_NAME, "onCreate", "defaultzoom: "+dpi+" -> "+zoom);
            Configuration.getInstance().setValue("map.zoom.default", zoom);
        }

        Configuration.getInstance().getValue("ralrovik.gui.theme", "material_black");

        // The services start before SpeedoData, the GPX history and the other initialisation
        // below.
        startRalroVik();
        
        // A failure while creating SpeedoData is logged and does not stop the rest of onCreate.
        try {
	        // force SpeedoData initialization
	        SpeedoData.getInstance();

        } catch (Exception e) {
            Logger.warn(CLASS_NAME, "onCreate", "speedo: ", e);
        }

		// load old gpx-file informations
        GpxFile.loadGpXHistory();

        // init geocaching file importer
        GeocachingFileImporter.getInstance();

        // shutdown-hook
        if (shutdownHookInstalled == false) {
            // The hook thread runs this object's run method, which stops the services when the
            // process exits through System.exit.
            Runtime.getRuntime().addShutdownHook(new Thread(this));
            shutdownHookInstalled = true;
        }

        // hack for baro-sensor
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER) == false) {
                // Set from the device feature on every start, overriding any stored barometer
                // value. The compass flag below is set the same way.
                Configuration.getInstance().setValue("sensor.barometer", false);
        } else {
                Configuration.getInstance().setValue("sensor.barometer", true);
        }


        // hack for compass
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) == false) {
        	Configuration.getInstance().setValue("sensor.compasss", false);
        } else {
        	Configuration.getInstance().setValue("sensor.compasss", true);
        }

        // hack for heartrate
        Configuration.getInstance().setValue("sensor.heartrate", false);
        // Heart rate and temperature are forced off on every start, whatever value is stored.
        Configuration.getInstance().setValue("sensor.temperature", false);

        // load friends list
        PositionsharingFriend.loadFriendsList();

        Logger.infoSystemlog(CLASS_NAME, "onCreate", "finished");
    }



    // ------------------------------------------------------------
    @Override
	public void onLowMemory() {
		// Drops the cached map images, then asks for garbage collection.
		RalroVikFactory.getInstance().getMapImageCache().clear();
        System.gc();

		super.onLowMemory();
        Logger.infoSystemlog(CLASS_NAME, "onLowMemory", "finished");
    }



    // ============================================================
    // app
    public static boolean hasFeatureGeocachingCom() {
        return false;
    }



    // ------------------------------------------------------------
    // starting and stopping of the application
    public static void startRalroVikStatic() {

    	if (instance != null) {
            instance.startRalroVik();
    	}

    }



    public static void stopRalroVikStatic() {

    	if (instance != null) {
            instance.stopRalroVik();
    	}

    }


    // ------------------------------------------------------------
    // utils
    public static android.content.Context getContext() {
        // Warns with a stack trace but still returns null when called before onCreate.
        if (instance == null) {
            Logger.warn(CLASS_NAME, "getContext", "no instance yet", new Exception());
        }
        return instance;
    }



    public static RalroVikApp getApp() {
        return instance;
    }



    public static Resources getResourcesStatic() {
        Resources res = null;

        if (instance != null) {
            res = instance.getResources();
        }

        return res;
    }



    /**
     * @see getStringStatic(int) for informations
     */
    public static synchronized String getStringStatic(int stringId, String key, String defaultValue) {
    	if (instance != null) {
            // The locale code is read from the configuration under key, using defaultValue when
            // unset.
            return getStringStatic (stringId, Configuration.getInstance().getValue(key, defaultValue));
    	} else {
            return "NOT FOUND";
    	}
    }



    /**
     * @see getStringStatic(int) for informations
     */
    public static synchronized String getStringStatic(int stringId, String locale) {

    	if (instance != null) {
    	    Resources res = instance.getResources();
    	    android.content.res.Configuration conf = res.getConfiguration();
    	    Locale currentLocale = conf.locale;

    	    // Languages are compared ignoring case. So "EN" on an English device looks the string
    	    // up directly, while "de" switches the resources to German for one lookup.
    	    if ((locale != null)
    	        && (locale.equalsIgnoreCase(currentLocale.getLanguage()) == false)) {
    	        // temporary change locale and resources
    	        conf.locale = new Locale(locale);
    	        // updateConfiguration changes the app-wide resources. Because these methods are
    	        // synchronized on the class, two lookups cannot interleave their switch and
    	        // restore.
    	        instance.getResources().updateConfiguration(conf, null);

    	        String ret = getStringStatic(stringId);

    	        // change back
    	        conf.locale = currentLocale;
                // Restores the original locale before returning the translated string.
                instance.getResources().updateConfiguration(conf, null);

                return ret;
    	    } else {
    	        return getStringStatic(stringId);
    	    }

    	} else {
    		return "NOT FOUND";
    	}
        
    }



    public static synchronized String getStringStatic(int stringId) {

    	if (instance != null) {
		    return getContext().getString(stringId);
    	} else {
    		return "NOT FOUND";
    	}

    }


    public static void sendBroadcastStatic(Intent intent) {

    	if (instance != null) {

    		try {
                // Any exception from sending is logged and swallowed, so callers never see it.
                instance.sendBroadcast (intent);
    		} catch (Exception e) {
                Logger.warn(CLASS_NAME, "sendBroadcastStatic", e);
    		}

    	}
    }


    public static void registerReceiverStatic (BroadcastReceiver receiver, IntentFilter filter) {

    	if (instance != null) {
            // Without an instance, the receiver is silently left unregistered.
            instance.registerReceiver(receiver, filter);
    	}
    }


    // ------------------------------------------------------------
    // services
    private void startGPSService() {
    	String methodName = "startGPSService";

        if (gpsService == null) {
            gpsService = new Intent(this, GpsServiceAndroid.class);

            // From API 26 a background app must use startForegroundService, and the started
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) {  // AndroidO
                Logger.warn(CLASS_NAME, methodName, "started as foreground");
                startForegroundService(gpsService);
            } else {
                Logger.info (CLASS_NAME, methodName, "started");
                startService(gpsService);
            }
        } else {
            Logger.info (CLASS_NAME, methodName, "already started");
        }
    }

    private void stopGPSService() {
        if (gpsService != null) {
        	stopService(gpsService);
            gpsService = null;
        }else {
            // With no stored Intent, the service is stopped through a fresh Intent for the same
            // class. This covers a service started elsewhere or already stopped, and the field
            // ends null either way. The other stop methods follow the same pattern.
            stopService (new Intent(this, GpsServiceAndroid.class));
            gpsService = null;
        }
        Logger.info (CLASS_NAME, "stopGPSService", "stoppt");
    }

    private void startBluetoothLEService() {
        Logger.info (CLASS_NAME, "startBluetoothLEService", "start");
        // Catching Throwable keeps a Bluetooth failure from breaking startRalroVik, which starts
        // GPS next.
        try {
	        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	            if (bluetoothLEService == null) {
	                bluetoothLEService = new Intent(this, BleSensorsService.class);
	                // The service receives the listener only as a class name string.
	                bluetoothLEService.putExtra("listener", RalroVikBleSensorListener.class.getName());

	                startService(bluetoothLEService);
	                Logger.info (CLASS_NAME, "startBluetoothLEService", "started");
	            } else {
	                Logger.info (CLASS_NAME, "startBluetoothLEService", "already started");
	            }
	
	        } else {
                Logger.info(CLASS_NAME, "startBluetoothLEService", "no bluetooth LE");
	        }
        } catch (Throwable t) {
            Logger.warn(CLASS_NAME, "startBluetoothLEService", t);
        }
    }

    private void stopBluetoothLEService() {
        if (bluetoothLEService != null) {
            stopService(bluetoothLEService);
            bluetoothLEService = null;
        } else {
        	stopService (new Intent(this, BleSensorsService.class));
            bluetoothLEService = null;
        }
        Logger.info (CLASS_NAME, "stopBluetoothLEService", "stoppt");
    }


    private void startMapDbService(){
        if (mapDbService == null) {
            mapDbService = new Intent(this, MapImageDatabaseServiceAndroid.class);
            startService (mapDbService);
        } else {
            Logger.info (CLASS_NAME, "startMapDbService", "already started");
        }
    }


    private void stopMapDbService() {
        if (mapDbService != null) {
            stopService(mapDbService);
            mapDbService = null;
        } else {
            Logger.warn (CLASS_NAME, "stopMapDbService", "new Intent");
            stopService (new Intent(this, MapImageDatabaseServiceAndroid.class));
            mapDbService = null;
        }
        Logger.warn(CLASS_NAME, "stopMapDbService", "stoppt");
    }


    private void startTTSService() {
        if (ttsService == null) {
            ttsService = new Intent(this, SpeechService.class);
            startService (ttsService);
            Logger.info (CLASS_NAME, "startTTSService", "started");
        } else {
            Logger.info (CLASS_NAME, "startTTSService", "already started");
        }
    }


    private void stopTTSService() {
        if (ttsService != null) {
            stopService(ttsService);
            ttsService = null;
        } else {
            stopService (new Intent(this, SpeechService.class));
            ttsService = null;
        }
        Logger.info (CLASS_NAME, "stopTTSService", "stoppt");
    }


    // called from shutdown hook
    public void run() {

        // Runs on the shutdown-hook thread while the process exits.
        Logger.infoSystemlog(CLASS_NAME, "run", "start");

        stopRalroVik();

        Log.d(CLASS_NAME + "::run", "stop");
    }


    /**
     * Order: map database, speech, Bluetooth LE, GPS. stopRalroVik stops GPS first and the map
     * database last.
     */
    public void startRalroVik() {

        startMapDbService();
        startTTSService();
        startBluetoothLEService();
        startGPSService();

        Logger.infoSystemlog(CLASS_NAME, "startRalroVik", "finished");
    }


	/**
	 * Called from the shutdown hook and from RalroVikActivity.stopRalroVik, so it can run twice.
	 * Each stop method still works when its Intent is already null.
	 */
	public void stopRalroVik() {

        stopGPSService();
        stopTTSService();
        stopBluetoothLEService();
        stopMapDbService();

        Logger.infoSystemlog(CLASS_NAME, "stopRalroVik", "finished");
    }


    // ------------------------------------------------------------
    // activity stuff
    private static Class getActivityClass() {
        // Looks the activity class up by name. When the class is missing, it logs a fatal error
        // and returns null.
        Class activityClass = null;
        try {
            activityClass = Class.forName("com.ralrovik.ralrovik.RalroVikActivity");
        }catch (ClassNotFoundException e) {
            Logger.fatal(CLASS_NAME, "getActivityClass", e);
        }

        return activityClass;
    }

    /**
     * makes a Toast with short length
     *
     * @param text The text to show
     */
    public static void makeToastShort (final String text) {
        makeToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * makes a Toast with long length
     *
     * @param text The text to show
     */
    public static void makeToast(final String text) {
        makeToast(text, Toast.LENGTH_LONG);
    }

    /**
     * makes a Toast
     *
     * @param pText The text to show
     * @param pLength
     *      How long to display the message. Either {@link Toast#LENGTH_SHORT} or
     *      {@link Toast#LENGTH_LONG}
     */
    public static void makeToast(final String pText, final int pLength) {
        // Toasts are dropped while no application or no activity exists. The toast is posted to
        // the activity's UI thread because a Toast needs a looper thread, and it is shown with the
        // application context.
        if (instance == null) {
            return;
        }
        if (AbstractRalroVikActivity.getRalroVik() == null) {
            return;
        }

        AbstractRalroVikActivity.getRalroVik().runOnUiThread(
            new Runnable() {
                public void run() {
                    Toast.makeText(instance, pText, pLength).show();
                }
            }
        );

    }

    public static boolean isShownFirstTime() {
    	return shownFirstTime;
    }
    
    public static void setShownFirstTime( boolean firstTime ) {
    	shownFirstTime = firstTime;
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network reported by ConnectivityManager counts as available.
        return cm.getActiveNetworkInfo() != null;
    }

}
