/*
 * Android configuration that, once stored values are loaded, applies the screen orientation to the
 * map data and reacts to particular keys as they change. Depending on the key it clears caches or
 * points of interest, opens dialogs, starts a sensor scan, or updates window and font settings on
 * the running activity. Each valueChanged override handles its own keys first and then calls the
 * superclass version, so registered listeners are still notified.
 */
package com.ralrovik.libator;

import android.os.AsyncTask;
import android.view.WindowManager;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.RalroVikConfiguration;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.BluetoothLeSelectDialog;
import com.ralrovik.ralrovik.dialog.PositionSharingDialog;
import com.ralrovik.ble.BleSensorsService;
import com.ralrovik.ble.config.BleConfigKeys;

/**
 * Handles all configuration stuff.
 */
public class ConfigurationAndroid extends RalroVikConfiguration implements RalroVikConfigKeys, BleConfigKeys {

    /** Name of this class used for logging */
    final static private String CLASS_NAME = ConfigurationAndroid.class.getName();

    /**
     * Creates new instance - if there is already config persisted, this is loaded
     */
    public ConfigurationAndroid() {
        super();
        // Registered before init, so any Configuration.getInstance() call made while initializing
        // returns this object.
        INSTANCE = this;
        Logger.warn(CLASS_NAME, "ConfigurationAndroid", "start: " + dataDir);
        // Without a data directory nothing is loaded here and the orientation step is skipped;
        // config.txt is then loaded lazily on first access.
        if (dataDir != null) {
            init();
        }
    }

    @Override
    protected void init() {
        super.init();
        // A missing key is stored with default 0 by getIntValue before the value reaches the map
        // data.
        int orientation = getIntValue("ralrovik.screenOrientation", 0);
        Logger.debug(CLASS_NAME, "init", "config orientation: " + orientation);
        RalroVikFactory.getInstance().getMapData().setScreenOrientation(orientation);
    }

    @Override
    public void valueChanged(String key, String newValue) {
        super.valueChanged(key, newValue);
    }

    @Override
    public void valueChanged(String key, long newValue) {
        if (key.equals("map.db.image.maxDays")) {
            RalroVikFactory.getInstance().getMapImageCache().clear();
        }

        if (key.equals("ralrovik.screenOrientation") && AbstractRalroVikActivity.getRalroVik() != null) {
            // Applies the orientation change on a background task rather than on the calling
            // thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    AbstractRalroVikActivity.getRalroVik().setScreenOrientation();
                    return null;
                }
            }.execute();
        }
        super.valueChanged(key, newValue);
    }

    @Override
    public void valueChanged(String key, boolean newValue) {
        // Only the first matching branch runs; the geocaching and opencaching keys clear points of
        // interest on any value, while poi.show keys do so only when switched off.
        if (key.equals("positionSharing.allowed") && newValue) {
            new PositionSharingDialog().show();
            // Defaults to true, so an unset internet permission shows no notice.
            if (!Configuration.getInstance().getBooleanValue("inet.allowed", true)) {
                GUI.showInformation(RalroVikText.getText(RalroVikText.DISP_POSITION_SHARING_NO_INET));
            }
         } else if (key.equals("ble.allowed") && newValue) {
            // BLE has been allowed, let the user select a device
            Logger.info(CLASS_NAME, "valueChanged(boolean)", "bluetoothLE allowed");
            new BluetoothLeSelectDialog(AbstractRalroVikActivity.getRalroVik()).show();
            // The scan starts only if the sensor service already exists.
            if (BleSensorsService.getInstance() != null) {
                // ok, we have a service - start scanning for sensors
                BleSensorsService.getInstance().startScanner();
            }
        } else if (key.equals("geocaching.com.allowed") ||
                key.equals("opencaching.de.allowed") ||
                (key.startsWith("poi.show.") && !newValue)) {
            // we remove all POIs when de-allowing show for this type
            MapDataAndroid.getInstance().clearPois();
        } else if (key.equals("ralrovik.screenALwaysOn")) {
            // The activity or its window may not exist yet, in which case the flag change is
            // skipped.
            if (AbstractRalroVikActivity.getRalroVik() != null ) {
                if (AbstractRalroVikActivity.getRalroVik().getWindow() != null ) {
                    // Reads the stored value rather than newValue; setValue stores before
                    // notifying, so both agree.
                    if (Configuration.getInstance().getBooleanValue("ralrovik.screenALwaysOn", true)) {
                        AbstractRalroVikActivity.getRalroVik().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        AbstractRalroVikActivity.getRalroVik().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        }
        // Reached whichever branch ran, so listeners see every boolean change.
        super.valueChanged(key, newValue);
    }

    @Override
    public void valueChanged(String key, double newValue) {
        Logger.trace(CLASS_NAME, "valueChanged(double)", "key: " + key);
        if (key.equals(CONFIG_FONTSCALE)) {
            if (AbstractRalroVikActivity.getRalroVik() != null) {
                AbstractRalroVikActivity.getRalroVik().setFontScale();
            } else {
                Logger.warn(CLASS_NAME, "valueChanged(double)", "no activity");
            }
        }
        super.valueChanged(key, newValue);
    }

    /**
     * Returns a fixed ator then ralrovik chain in a new array, not the chain last passed to
     * getExistingDataDirectory.
     */
    public String[] getSubdir() {
        return new String[]{"ator", "ralrovik"};
    }
}
