/*
 * Singleton that stores BLE sensor readings in the shared map data: pressure and temperature go
 * through RalroVikFactory's MapData, heart rate directly to the MapDataAndroid singleton.
 */
package com.ralrovik.ralrovik.ble;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ble.BleSensorListener;

/**
 * received sensor data from ble sensor
 */
public class RalroVikBleSensorListener implements BleSensorListener, Parcelable {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final RalroVikBleSensorListener INSTANCE = new RalroVikBleSensorListener();

    static public RalroVikBleSensorListener getInstance() {
        return INSTANCE;
    }

    private RalroVikBleSensorListener() {
    }

    @Override
    public void setPressureMbar(float pressure) {
        RalroVikFactory.getInstance().getMapData().setPressure(pressure);
    }

    @Override
    public void setTemperatureCelcius(float temperatureCelcius) {
        RalroVikFactory.getInstance().getMapData().setTemperature(temperatureCelcius);
    }

    @Override
    public void setHeartrateHz(final int heartrateHz) {
        MapDataAndroid.getInstance().setHeartrate(heartrateHz);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
