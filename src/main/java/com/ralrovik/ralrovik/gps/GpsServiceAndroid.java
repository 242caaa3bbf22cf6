/*
 * Runs as an Android foreground service that feeds GPS fixes, GNSS satellite status, NMEA
 * sentences, compass headings and barometer pressure into shared singletons such as GpsData and
 * MapDataAndroid. onCreate sets up the notification channel, the foreground notification and the
 * three broadcast intents. onStartCommand then registers the location, compass and barometer
 * listeners, and onDestroy removes them before calling GpxLogger.writeFooter. The listener objects
 * are given this service, and each send…Broadcast method only logs until onCreate has built its
 * intent. The static INSTANCE exposes the running service, and through it the LocationManager.
 */
package com.ralrovik.ralrovik.gps;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.data.CompassFilter;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.PermissionRequester;

import java.util.Iterator;
import java.util.Vector;

public class GpsServiceAndroid extends Service implements GpsService, SensorEventListener, RalroVikConfigKeys {
    private static final String CHANNEL_ID = "RalroVikChannel";
    private static final String CLASS_NAME = GpsServiceAndroid.class.getName();
    /**
     * Set by the constructor, so it refers to the most recently constructed service and is null
     * until Android creates one.
     */
    private static GpsServiceAndroid INSTANCE = null;
    private static int FOREGROUND_ID = 876543211;

    public GpsServiceAndroid () {
        INSTANCE = this;
    }

    public static GpsServiceAndroid getInstance() {
        return INSTANCE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.info(CLASS_NAME, "onStart", "start");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(CLASS_NAME, "onStartCommand", "start");
        startLocationUpdates();
        startCompassListener();
        startBarometerListener();
        return START_STICKY;
    }

    // Here we instantiate our class
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(CLASS_NAME, "onCreate", "start");

        notificationManager = getSystemService(NotificationManager.class);

        CharSequence name = "RalroVik";
        // Minimum importance with lights and vibration off keeps the ongoing notification silent.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        // Configure the notification channel.

        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        // The channel has to exist before startForeground, because every notification built by
        // getNotification is posted to CHANNEL_ID.
        notificationManager.createNotificationChannel(mChannel);
        // set notification
        startForeground(1,getNotification());

        // here we startup once
        broadcastDataIntent = new Intent("com.ralrovik.data.change");
        // The intents are created once and reused for every broadcast; receivers match them by
        // these action strings.
        broadcastNmeaSatIntent = new Intent("com.ralrovik.data.nmea.sat.change");
        broadcastNmeaPosIntent = new Intent("com.ralrovik.data.nmea.pos.change");
        // Posts under FOREGROUND_ID, the ID updateNotification reuses to replace it.
        // getNotification returns null when the app context or NotificationManager is missing, and
        // then this step is skipped.
        Notification notification = getNotification();
        if (notification != null) {
            startForeground(FOREGROUND_ID, notification);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // destroy service
    // Here we destroy our class
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(CLASS_NAME, "onDestroy", "start");
        // Each stop method catches and logs its own errors, so a failure in one does not keep the
        // others or the GPX footer from running.
        stopLocationUpdates();
        stopCompassListener();
        stopBarometerListener();
        GpxLogger.getInstance().writeFooter();
        Logger.info(CLASS_NAME, "onDestroy", "stop");
    }

    // ---------------------------------------------------------------------------------------------
    // Here we pass all the gps actions to the listener
    public void startLocationUpdates() {
        // Without fine-location permission it asks the current activity to request it and returns.
        // If no activity exists it carries on, and any exception from the calls below is caught at
        // the end, which leaves lm null.
        try {
            // Request location updates to receive location updates on GPS.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.warn(CLASS_NAME, "startLocationUpdates", "no permission to access GPS");
                if (AbstractRalroVikActivity.getRalroVik() != null) {
                    ActivityCompat.requestPermissions(AbstractRalroVikActivity.getRalroVik(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PermissionRequester.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    return;
                }
            }
            // The LocationManager comes from the application context and is kept in lm for
            // stopLocationUpdates and getLocationManager.
            lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // The provider loop only logs names and changes nothing.
            Iterator<String> it = lm.getAllProviders().iterator();
            while (it.hasNext()) {
                final String mp = it.next();
                Logger.debug(CLASS_NAME, "startLocationUpdates", "provider: " + mp);
            }
            // Removing first keeps a repeated start from registering the same listener twice. A
            // minimum time and distance of 0 ask for every fix.
            lm.removeUpdates(gpsLocationListener);
            Logger.trace(CLASS_NAME, "startLocationUpdates", "locationlistener removed");
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
            // use the GnssStatus callback where available, otherwise the old status listener
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Each status event builds a fresh list. Azimuth, elevation, C/N0 in dB-Hz as the
                // SNR, and fix use come from the status. Provider and PRN are set only for BeiDou,
                // Galileo, GLONASS and GPS; other constellation types keep the defaults UNSET and
                // PRN 0. The list, its size and the used count are then published to GpsData.
                gnssStatusCallBack = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        Vector<GpsSatellite> satelliteList = new Vector<>();
                        int usedSatellites = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            GpsSatellite sat = new GpsSatellite();
                            sat.setAzimuth(status.getAzimuthDegrees(i));
                            sat.setElevation(status.getElevationDegrees(i));
                            switch (status.getConstellationType(i)) {
                                case GnssStatus.CONSTELLATION_BEIDOU:
                                    sat.setProvider(NmeaGpsPosition.Provider.BEIDOU);
                                    sat.setPrn(status.getSvid(i));
                                    break;
                                case GnssStatus.CONSTELLATION_GALILEO:
                                    sat.setProvider(NmeaGpsPosition.Provider.GALILEO);
                                    sat.setPrn(status.getSvid(i));
                                    break;
                                case GnssStatus.CONSTELLATION_GLONASS:
                                    sat.setProvider(NmeaGpsPosition.Provider.GLONASS);
                                    sat.setPrn(status.getSvid(i));
                                    break;
                                case GnssStatus.CONSTELLATION_GPS:
                                    sat.setProvider(NmeaGpsPosition.Provider.GPS);
                                    sat.setPrn(status.getSvid(i));
                                    break;
                                default:
                                    break;
                            }
                            sat.setSnr(status.getCn0DbHz(i));
                            sat.setUsedInFix(status.usedInFix(i));
                            // usedSatellites counts only listed satellites, so NrSatsUsed never
                            // exceeds NrSats.
                            if (status.usedInFix(i))
                                usedSatellites++;
                            satelliteList.add(sat);
                        }
                        GpsData.getInstance().setNrSats(satelliteList.size());
                        GpsData.getInstance().setNrSatsUsed(usedSatellites);
                        GpsData.getInstance().setSatellites(satelliteList);
                    }
                };
                lm.registerGnssStatusCallback(gnssStatusCallBack);
            } else {
                // Before API 24, gpsLocationListener also receives GPS status updates.
                lm.addGpsStatusListener(gpsLocationListener);
            }
            // Remove-then-add prevents a duplicate NMEA listener on repeated starts.
            lm.removeNmeaListener(nmeaListener);
            lm.addNmeaListener(nmeaListener);
            Logger.info(CLASS_NAME, "startLocationUpdates", "locationlistener installed");
        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "startLocationUpdates", e);
            // A null lm makes stopLocationUpdates skip all unregistering.
            lm = null;
        }
    }

    private void stopLocationUpdates() {
        // Does nothing when lm is null, that is before a start or after a failed one. The same
        // listener objects used at start are passed so Android can match them.
        try {
            if (lm != null) {
                lm.removeUpdates(gpsLocationListener);
                lm.unregisterGnssStatusCallback(gnssStatusCallBack);
                lm.removeNmeaListener(nmeaListener);
                Logger.warn(CLASS_NAME, "stopLocationUpdates", "locationlistener removed");
            }
            Logger.trace(CLASS_NAME, "stopLocationUpdates", "end");
        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "stopLocationUpdates", e);
            lm = null;
        }
    }

    private void startCompassListener() {
        try {
            // The SensorManager is created lazily and shared with the barometer methods, so
            // whichever start runs first creates it.
            if (sensorManager == null)
                sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            // The accelerometer is used only when the device declares it. Without accelerometer
            // readings mGravity stays empty and onSensorChanged cannot derive the magnetic
            // heading.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (accelerometer != null)
                sensorManager.registerListener(this, accelerometer, updateTime);
            if (gravity != null)
                sensorManager.registerListener(this, gravity, updateTime);
            sensorManager.registerListener(this, magnetometer, updateTime);
            sensorManager.registerListener(this, orientation, updateTime);
            Logger.info(CLASS_NAME, "startCompassListener", "finished");
        } catch (Throwable e) {
            // Errors are only logged, so the service keeps running without a compass.
            Logger.warn(CLASS_NAME, "startCompassListener", e);
        }
    }

    private void stopCompassListener() {
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(this);
            Logger.info(CLASS_NAME, "stopCompassListener", "finished");
        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "stopCompassListener", e);
        }
    }

    private void startBarometerListener() {
        try {
            if (sensorManager == null)
                sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            // Pressure events are requested only when a pressure sensor exists; hasBarometer
            // reports the result.
            barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (barometer != null)
                sensorManager.registerListener(this, barometer, updateTime);
            Logger.info(CLASS_NAME, "startCompassListener", "finished");
        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "startCompassListener", e);
        }
    }

    public boolean hasBarometer() {
        // True once startBarometerListener has found a pressure sensor. It stays true after
        // stopping, because barometer is not cleared.
        return barometer != null;
    }

    private void stopBarometerListener() {
        try {
            if (sensorManager != null) {
                if (barometer != null) {
                    sensorManager.unregisterListener(this, barometer);
                }
            }
            Logger.info(CLASS_NAME, "stopBarometerListener", "finished");
        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "stopBarometerListener", e);
        }
    }

    Intent broadcastDataIntent = null;
    Intent broadcastNmeaSatIntent = null;
    Intent broadcastNmeaPosIntent = null;
    /**
     * Created by startLocationUpdates on API 24 and later, and null otherwise.
     */
    GnssStatus.Callback gnssStatusCallBack = null;
    /**
     * The listeners are created once with this service and reused across start and stop, which
     * lets the remove calls find them.
     */
    GpsLocationListener gpsLocationListener = new GpsLocationListener(LocationManager.GPS_PROVIDER, this);
    NmeaListener nmeaListener = new NmeaListener(this);
    NotificationManager notificationManager = null;
    // values for compass
    float[] mGravity;
    /**
     * These hold the latest accelerometer or gravity reading and the latest magnetometer reading,
     * kept between events because the heading needs both.
     */
    float[] mGeomagnetic;
    /**
     * Smooths the magnetic heading computed in onSensorChanged.
     */
    private final CompassFilter filter = new CompassFilter(20);
    private SensorManager sensorManager = null;
    private Sensor accelerometer = null;
    private Sensor barometer = null;
    private final Sensor gravity = null;
    private Sensor magnetometer = null;
    private Sensor orientation = null;
    /**
     * Read when the service object is constructed, so a changed setting applies only to a new
     * instance.
     */
    int updateTime = ConfigurationAndroid.getInstance().getIntValue("sensor.updatetime", 200000);
    private LocationManager lm = null;
    
    /**
     * Null before startLocationUpdates has reached the LocationManager, or after it failed.
     */
    public LocationManager getLocationManager() {
        return lm;
    }

    /**
     * Like the two NMEA variants, this only logs until onCreate has created the intent.
     */
    public void sendDataBroadcast() {
        if (broadcastDataIntent != null) {
            sendBroadcast(broadcastDataIntent);
            Logger.trace(CLASS_NAME, "sendDataBroadcast", "sended");
        } else {
            Logger.trace(CLASS_NAME, "sendDataBroadcast", "no intent");
        }
    }
    @Override
    public void sendNmeaSatBroadcast() {
        if (broadcastNmeaSatIntent != null) {
            sendBroadcast(broadcastNmeaSatIntent);
            Logger.trace(CLASS_NAME, "sendNmeaSatBroadcast", "sended");
        } else {
            Logger.trace(CLASS_NAME, "sendNmeaSatBroadcast", "no intent");
        }
    }

    @Override
    public void sendNmeaPosBroadcast() {
        if (broadcastNmeaPosIntent != null) {
            sendBroadcast(broadcastNmeaPosIntent);
            Logger.trace(CLASS_NAME, "sendNmeaPosBroadcast", "sended");
        } else {
            Logger.trace(CLASS_NAME, "sendNmeaPosBroadcast", "no intent");
        }
    }

    /**
     * Receives events from every sensor this listener is registered for, and dispatches on the
     * sensor type.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // set Pressure
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            MapDataAndroid.getInstance().setPressure(event.values[0]);
        } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            GpsData.getInstance().setCompassOldDirection(event.values[0]);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Values are cloned because Android may reuse the event's array for later events.
            mGravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            mGravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values.clone();
            // The heading is recomputed only on magnetometer events, and only after a gravity
            // vector has arrived.
            if (mGravity != null && mGeomagnetic != null) {
                float[] rotationMatrix = new float[9];
                // getRotationMatrix returns false when the vectors cannot give an orientation, for
                // example in free fall, and then the stored headings stay unchanged.
                if (SensorManager.getRotationMatrix(rotationMatrix, new float[9],
                        mGravity, mGeomagnetic)) {
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(rotationMatrix, orientation);
                    // orientation[0] is the azimuth in radians from -π to π. Adding 3600 before %
                    // 360 turns negative angles positive, so -90° gives 3510 % 360 = 270°.
                    float az = (float) ((Math.toDegrees(orientation[0]) + 3600) % 360);
                    GpsData.getInstance().setCompassDirection(az);
                    // The raw bearing is stored as well. The filter receives it shifted by 360,
                    // and its output is stored as is.
                    float filterAzimuth = filter.getFilteredValue(az + 360);
                    Logger.trace(CLASS_NAME, "onSensorChanged", "azimuth: " + filterAzimuth + " bearing: " + az);
                    GpsData.getInstance().setCompassFilterDirection(filterAzimuth);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    /**
     * Builds the ongoing notification from the current distance and altitude, using texts in the
     * configured speech language. The collapsed text shows only the distance line; the expanded
     * style shows both lines. Returns null when the app context or NotificationManager is not yet
     * available.
     */
    public Notification getNotification() {
        if (RalroVikApp.getContext() != null) {

            if (notificationManager == null) {
                Logger.info(CLASS_NAME, "getNotification", "no notificationManager");
                return null;
            }

            StringBuilder sb = new StringBuilder();
            // DISP_DISTANCE
            sb.append(RalroVikText.getText(RalroVikText.DISP_DISTANCE, 
                        "tts.language", 
                        CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
            sb.append(": ");
            // Metres are truncated, so 1234.7 shows as 1234.
            sb.append((int) SpeedoData.getInstance().getDistanceMeter());
            sb.append(" ");
            // Meter_Short
            sb.append(RalroVikText.getText(RalroVikText.DISP_METER_SHORT,
                        "tts.language",
                        CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
            String startText = sb.toString();
            // The <br> makes the line break after Html.fromHtml, which collapses a plain newline
            // to a space.
            sb.append("\n<br>");
            sb.append(RalroVikText.getText(RalroVikText.DISP_ALTITUDE, 
                        "tts.language", 
                        CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
            sb.append(": ");
            sb.append((int) GpsData.getInstance().getAltitudeMeter());
            sb.append(" ");
            sb.append(RalroVikText.getText(RalroVikText.DISP_METER_SHORT,
                        "tts.language",
                        CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
            String longText = sb.toString();
            // Flag 0 is the legacy HTML parsing mode.
            SpannableString sbb = new SpannableString(Html.fromHtml(longText, 0));
            Notification.Builder builder = new Notification.Builder(RalroVikApp.getContext(), CHANNEL_ID);
            builder.setSmallIcon(R.drawable.notification);
            builder.setTicker(sbb);
            builder.setShowWhen(true);
            // With the chronometer on, the notification counts time from this moment, so each
            // rebuild restarts it.
            builder.setWhen(System.currentTimeMillis());
            builder.setContentText(startText);
            builder.setStyle(new Notification.BigTextStyle().bigText(sbb));
            builder.setOngoing(true);
            // Keeps repeated updates under the same ID from alerting again.
            builder.setOnlyAlertOnce(true);
            builder.setUsesChronometer(true);
            if (AbstractRalroVikActivity.getRalroVik()!= null) {
                // Tapping opens the class of the activity currently known to the app; without one,
                // the notification has no tap action.
                Intent notificationIntent = new Intent(this, AbstractRalroVikActivity.getRalroVik().getClass());
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);
                builder.setContentIntent(pendingIntent);
            }
            return builder.build();
        } else {
            Logger.warn(CLASS_NAME, "getNotification", "no ralrovik");
        }
        return null;
    }

    public void updateNotification() {
        // Calling startForeground again with the same FOREGROUND_ID replaces the shown
        // notification with fresh distance and altitude.
        Logger.debug(CLASS_NAME, "updateNotification", "start");
        Notification notification = getNotification();
        if (notification != null) {
            startForeground(FOREGROUND_ID, notification);
        } else {
            Logger.warn(CLASS_NAME, "updateNotification", "no notification");
        }
    }
}
