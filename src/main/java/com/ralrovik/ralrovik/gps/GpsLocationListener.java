/*
 * Receives Android location and GPS status callbacks, converts them into the app's own Location
 * and GpsSatellite objects, and stores them in the GpsData singleton. A location update is
 * broadcast through the given GpsServiceAndroid only when GpsData's setLastLocation returns true,
 * and the service notification is refreshed after every update. Satellite events recount the
 * visible and used satellites and replace the stored list; provider and status changes are only
 * logged.
 */
package com.ralrovik.ralrovik.gps;

import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.libator.Logger;

import java.util.Vector;

public class GpsLocationListener implements LocationListener,GpsStatus.Listener {
	private static final String CLASS_NAME = GpsLocationListener.class.getCanonicalName();
	
	/**
	 * Starts as an empty location carrying only the provider name and is replaced by each update.
	 */
	android.location.Location lastLocation = null;
	GpsServiceAndroid service = null;
	
    /**
     * service_p may be null for location updates, which then skip the broadcast, but GPS status
     * events read the location manager from it.
     */
    public GpsLocationListener(String provider_p, GpsServiceAndroid service_p) 
    {
    	Logger.info(CLASS_NAME, "GpsLocationListener", "LocationListener "+provider_p);
        lastLocation = new android.location.Location(provider_p);
    	service = service_p;
    }
    

    
    /**
     * Copies accuracy, altitude, bearing, position, speed and time; extras are lost.
     */
    public static Location mapAndroidLocation(android.location.Location location) {
    	Location result = new Location(location.getProvider());
    	
    	result.setAccuracy(location.getAccuracy());
    	result.setAltitude(location.getAltitude());
    	result.setBearing(location.getBearing());
    	result.setLatitude(location.getLatitude());
    	result.setLongitude(location.getLongitude());
    	result.setSpeed(location.getSpeed());
    	result.setTime(location.getTime());
    	
    	return result;
    }

    public static GpsSatellite mapAndroidGpsSatellite(android.location.GpsSatellite satellite) {
    	GpsSatellite result = new GpsSatellite();
    	
    	result.setAzimuth(satellite.getAzimuth());
    	result.setElevation(satellite.getElevation());
    	result.setPrn(satellite.getPrn());
    	result.setSnr(satellite.getSnr());
    	result.setUsedInFix(satellite.usedInFix());
    	
    	return result;
    }
    
    public void onLocationChanged(android.location.Location location) 
    {
    	
    	String msg = String.format("New Location Longitude: %1$s Latitude: %2$s",
                        location.getLongitude(),
                        location.getLatitude());
    	Logger.debug(CLASS_NAME, "onLocationChanged", msg);
    	
    	this.lastLocation = location;
        
    	try {
    		
            // The broadcast runs only when setLastLocation returns true for the converted
            // location.
            if(GpsData.getInstance().setLastLocation(GpsLocationListener.mapAndroidLocation(location))) {
                if(service != null) {
                    service.sendDataBroadcast();
                }
                
            }

        } catch(Throwable ex) {
        	// Any failure while storing or broadcasting is logged and swallowed, so the
        	// notification below is still refreshed.
        	Logger.warn(CLASS_NAME, "onLocationChanged", ex);

        }
        
        // Goes through the GpsServiceAndroid singleton, not the service field.
        GpsServiceAndroid.getInstance().updateNotification();
    }
    

    public void onStatusChanged(String s, int i, Bundle b) 
    {
        // Stays null for a status code outside the three handled cases, and that null is what gets
        // logged.
        String statusMsg =  null;
        switch(i) 
        {
            case LocationProvider.OUT_OF_SERVICE: statusMsg = "Out of Service"; break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE: statusMsg = "Temporarily Unavailable"; break;
            case LocationProvider.AVAILABLE: statusMsg = "Available"; break;
        }
        Logger.warn(CLASS_NAME, "onStatusChanged", statusMsg);
    }
    

    public void onProviderDisabled(String s) 
    {
        Logger.warn(CLASS_NAME, "onProviderDisabled", s);
    }
    

    public void onProviderEnabled(String s) 
    {
        Logger.warn(CLASS_NAME, "onProviderEnabled", s);
    }


	@Override
	public void onGpsStatusChanged(int event_p) {
		 switch (event_p) {
            // Both a first fix and each satellite status update refresh the satellite data from
            // the service's location manager, so service must be non-null here.
            case GpsStatus.GPS_EVENT_FIRST_FIX:
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                // Retrieve sats
                GpsStatus gpsStatus = service.getLocationManager().getGpsStatus(null);
                // Passing null to getGpsStatus makes the framework allocate a new GpsStatus; this
                // vector is rebuilt on each event, so GpsData receives a fresh list every time.
                Vector<GpsSatellite> vSats = new Vector<GpsSatellite>();
                int nrSats = 0;
                int nrSatsUsed = 0;
                for(android.location.GpsSatellite sat:gpsStatus.getSatellites()) {
                	vSats.add(GpsLocationListener.mapAndroidGpsSatellite(sat));
                	if (sat.usedInFix()) {
                		nrSatsUsed++;
                	}
                	nrSats++;
                }
                
          	Logger.debug(CLASS_NAME, "onGpsStatusChanged", "nr sats: "+nrSats);
          	Logger.debug(CLASS_NAME, "onGpsStatusChanged", "nr sats used: "+nrSatsUsed);
                
                // nrSats equals the size of vSats, and nrSatsUsed counts only the satellites whose
                // usedInFix is true.
                GpsData.getInstance().setNrSats(nrSats);
                GpsData.getInstance().setNrSatsUsed(nrSatsUsed);
                GpsData.getInstance().setSatellites(vSats);

                break;

            case GpsStatus.GPS_EVENT_STARTED:

            	Logger.warn(CLASS_NAME, "onGpsStatusChanged", "GPS_EVENT_STARTED");

                break;

            case GpsStatus.GPS_EVENT_STOPPED:

            	Logger.warn(CLASS_NAME, "onGpsStatusChanged", "GPS_EVENT_STOPPED");

                break;

            default:
                break;
        }
	}
}
