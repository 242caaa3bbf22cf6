package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.gps.GpsSatellite;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.gps.NmeaSatellite;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.Vector;

/**
 * provide GPS data from the NMEA position or from the Android GPS sensor location.
 * fake GPS data if in config the attribute is set (for development).
 */
public class GpsData implements Runnable, RalroVikConfigKeys {

	private static final	String CLASS_NAME = GpsData.class.getName();

	private static GpsData INSTANCE = null;

	private final Track track;
	
	Location fakeLocation = new Location("FAKE");

	/** current distance in track */
	private float trackDistanceMeter = 0;
	/** last distance tagged with a POI, in km or miles */
	private int trackLastTaggedDist = 0;
	/** min. time in track */
	private float trackMinutesToKeep = 0.2f;
	
	/** Last known GPS coordinates */
	private Location lastLocation;
	private long lastLocationTime;
	/* counter of GPS satellites, is managed by inner code */
	private int nrSats;
	/* counter of used GPS satellites, is managed by inner code */
	private int nrSatsUsed;
	/* compass direction, Float.NaN = undefined */
	private float compassDirection;
	/* compass direction filtered, Float.NaN = undefined */
	private float compassFilterDirection;
	/* compass direction old method, Float.NaN = undefined */
	private float compassOldDirection;
	private Vector<GpsSatellite> sats;
	
	/** if true use NMEA location for all values, else use Android GPS sensor Location */
	private boolean useNMEA;

	/**
	 * Private Constructor for Singleton.<br>
	 */
	private GpsData() {
		Configuration config = RalroVikFactory.getInstance().getConfig();
		
		this.track = new Track (-16776961, Text.getText(Text.DISP_TRACK_DEFAULT)); // blue
		// Starts empty; only the saved coordinates below set a position before the first fix.
		this.lastLocation 		= null;
		this.compassDirection	= Float.NaN;
		this.compassFilterDirection	= Float.NaN;
		this.compassOldDirection	= Float.NaN;
		this.nrSats 			= 0;
		this.nrSatsUsed 		= 0;

		this.sats = new Vector<>();

		// One thread serves both fake modes; run() checks each flag again on every pass, so
		// turning a flag off later stops that data without ending the thread.
		if (config.getBooleanValue("gps.fake", false) ||
		   config.getBooleanValue("sensor.barometer.fake", false)) {
			// in case of fake mode: start Thread to generate fake positions
			Thread t1 = new Thread(this);
			t1.start();
		}

		this.useNMEA = config.getBooleanValue("gps.useNMEA", false);

		// Both saved coordinates must be present, otherwise no last position is restored and the
		// getters return NaN.
		double latLast = config.getDoubleValue("gps.last.lat", Double.NaN);
		double lonLast = config.getDoubleValue("gps.last.lon", Double.NaN);
		
		if ((!Double.isNaN(latLast)) && (!Double.isNaN(lonLast))) {
			this.lastLocation = new Location("LAST_POSITION");
			this.lastLocation.setLatitude(latLast);
			this.lastLocation.setLongitude(lonLast);
		}
	}

	/**
	 * Singelton get method
	 */
	public synchronized static GpsData getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GpsData();
		}
		return INSTANCE;
	}

	/**
	 * Reset object to initial state.<br>
	 */
	public synchronized void reset() {
		this.track.clear();

		return;
	}

	/**
	 * Get the last location set by location sensors as Android GPS sensors or NMEA.
	 * @return last location
	 */
    private Location getLastLocation() {
    	return this.lastLocation;
    }
    
	/**
	 * Get the latitude of the current position.<br>
	 * First check of we used NMEA, if NMEA, return NMEA position. <br>
	 * else return last known position or NaN when not set.<br>
	 * @return latitude in deg
	 */
	public double getLatitude() {
		// With NMEA on, every getter reads the NMEA position and ignores lastLocation and the
		// saved start position.
		if (useNMEA)
			return RalroVikFactory.getInstance().getNMEAPosition().getLatitude();
		
		if (this.lastLocation == null) {
			return Double.NaN;
		} else {
			return this.lastLocation.getLatitude();
		}
	}

	/**
	 * Get the longitude of the current position.<br>
	 * First check of we used NMEA, if NMEA, return NMEA position. <br>
	 * else return last known position or NaN when not set.<br>

	 * @return longitude in deg
	 */
	public double getLongitude() {
		if (useNMEA)
			return RalroVikFactory.getInstance().getNMEAPosition().getLongitude();
		
		if (this.lastLocation == null) {
			return Double.NaN;
		} else {
			return this.lastLocation.getLongitude();
		}
	}

	/**
	 * Get the speed of the current position in km/h.<br>
	 * First check of we used NMEA, if NMEA, return NMEA position. <br>
	 * else return last known speed or NaN if not set.<br>

	 * @return speed in km/h
	 */
	public double getSpeedKmh() {
		if (useNMEA)
			return RalroVikFactory.getInstance().getNMEAPosition().getSpeedKmh();
		
		if (this.lastLocation == null) {
			return Double.NaN;
		} else {
			if (Float.isNaN(this.lastLocation.getSpeed())) {
				return Double.NaN;
			} else {
				// Location speed is in m/s; 1 m/s = 3.6 km/h, so 5 m/s gives 18 km/h.
				return this.lastLocation.getSpeed() * SpeedoData.MPS_TO_KMH;
			}
		}
	}

	/**
	 * Get the speed of the current position in mph.<br>
	 * First check of we used NMEA, if NMEA, return NMEA position. <br>
	 * else return last known speed or NaN if not set.<br>
	 * @return speed in mph
	 */
	public double getSpeedMph() {
		if (useNMEA)
			return RalroVikFactory.getInstance().getNMEAPosition().getSpeedMph();
		
		if (this.lastLocation == null) {
			return Double.NaN;
		} else {
			if (Float.isNaN(this.lastLocation.getSpeed())) {
				return Double.NaN;
			} else {
				// 1 m/s = 2.2369 mph, so 5 m/s gives about 11.2 mph.
				return this.lastLocation.getSpeed() * SpeedoData.MPS_TO_MPH;
			}
		}
	}

	/**
	 * Get the current GPS Direction.<br>
	 * First check of we used NMEA, if NMEA, return NMEA bearing. <br>
	  * else return last known GPS bearing or 0.0 when GPS position is not set.<br>

	  * @return direction in deg
	 */
	public float getGPSDirection() {
		if (useNMEA)
			return (float)RalroVikFactory.getInstance().getNMEAPosition().getBearing();
		
		if (this.lastLocation == null) {
			// no GPS/NMEA location
			return 0.0f;
		} else {
			return this.lastLocation.getBearing();
		}
	}

	/**
	 * Get the current Direction.<br>
	 * First check of we used NMEA, if NMEA, return NMEA position. <br>
	 * else we used compass, return compass position and GPS  as fallback,
	 * or return 0.0 when compass position/GPS are not set.<br>
	 * @return direction in deg
	 */
	public float getDirection() {
		
		// Each compass method falls through to the GPS bearing below when its compass value is
		// still NaN.
		switch (RalroVikFactory.getInstance().getMapData().getCompassMethod()) {
			case COMPASS_SENSOR:
				if (!Float.isNaN(this.compassDirection)) {
					return this.compassDirection;
				}
				break;
			case COMPASS_SENSOR_FILTERED:
				if (!Float.isNaN(this.compassFilterDirection)) {
					return this.compassFilterDirection;
				}
				break;
			case COMPASS_SENSOR_OLD:
				if (!Float.isNaN(this.compassOldDirection)) {
					return this.compassOldDirection;
				}
				break;
			case COMPASS_AUTO:
				// Above 5 km/h the GPS bearing is preferred to the compass; when NMEA is on, both
				// speed and bearing come from NMEA.
				if ( (getSpeedKmh() > 5) && (useNMEA || (lastLocation != null))) {
					// if faster > 5 km/h take GPS Bearing
					return getGPSDirection();
				}
				if (!Float.isNaN(this.compassOldDirection)) {
					return this.compassOldDirection;
				}
				break;
			// Without NMEA this case falls through to the lastLocation bearing.
			case COMPASS_GPS:
				if (useNMEA)
					return (float)RalroVikFactory.getInstance().getNMEAPosition().getBearing();
		}

		if (this.lastLocation == null) {
			// no GPS/NMEA location
			return 0.0f;
		} else {
			return this.lastLocation.getBearing();
		}
	}

	/**
	 * Get the altitude of the current position in m.<br>
	 * First check of we used NMEA, if NMEA, return NMEA position. <br>
	 * else return last known altitude, or NaN when not set.<br>
	 * @return altitude in m
	 */
	public double getAltitudeMeter() {
		if (useNMEA)
			return RalroVikFactory.getInstance().getNMEAPosition().getAltitude();
		
		if (this.lastLocation == null) {
			return Double.NaN;
		} else {
			// The configured offset is added on each call, -45 m by default, so a raw altitude of
			// 145 m is reported as 100 m. The NMEA branch does not apply it.
			return this.lastLocation.getAltitude()+RalroVikFactory.getInstance().getConfig().getIntValue("gps.alt.offset", -45);
		}
	}

	/**
	 * Get the altitude of the current position in feet.<br>
	 * First check of we used NMEA, if NMEA, return NMEA position. <br>
	 * else return last known altitude, or NaN when not set.<br>
	 * @return altitude in feet
	 */
	public double getAltitudeFeet() {
		// The NMEA branch converts the raw NMEA altitude from metres to feet.
		if (useNMEA)
			return RalroVikFactory.getInstance().getNMEAPosition().getAltitude() * SpeedoData.METER_TO_FEET;
		
		if (this.lastLocation == null) {
			return Double.NaN;
		} else {
			// Goes through getAltitudeMeter so the altitude offset is applied before conversion:
			// 100 m gives about 328 ft.
			return getAltitudeMeter() * SpeedoData.METER_TO_FEET;
		}
	}

	/**
	 * Get the horizontal accuracy of the current position in m.<br>
	 * First check of we used NMEA, if NMEA, return NMEA position. <br>
	 * else return last known accuracy, or NaN when not set.<br>
	 * @return horizontal accuracy in m
	 */
	public float getHorizontalAccuracy() {
		if (useNMEA)
			return (float) RalroVikFactory.getInstance().getNMEAPosition().getHorizontalAccuracy();

		if (this.lastLocation == null) {
			return Float.NaN;
		} else {
			return this.lastLocation.getAccuracy();
		}
	}

	/**
	 * set last known location
	 * 
	 * @param l
	 *            last location
	 * @return true if the location was taken, false if it came too early or is null.
	 */
	public boolean setLastLocation(Location l) {
		// A value of 0 or less turns throttling off, so every non-null location is taken.
		int updateTime = RalroVikFactory.getInstance().getConfig().getIntValue("gps.updatetime", 0);
		
		if (updateTime > 0) {
			// The 50 ms slack lets a fix that arrives just before the interval ends count as due.
			// With updatetime 2, a fix 1960 ms after the last one is taken; one 1940 ms after it
			// is dropped.
			if (System.currentTimeMillis()+50 < this.lastLocationTime+updateTime*1000) {
				Logger.trace(CLASS_NAME, "setLastLocation", (System.currentTimeMillis()+50)+" < "+(this.lastLocationTime+updateTime*1000));	
				return false;
			}
		}
		
		if (l != null) {
			this.lastLocation = l;
			// The timestamp moves only when a location is taken, so locations that are dropped or
			// null do not restart the interval.
			this.lastLocationTime = System.currentTimeMillis();
			// save current position, restored as last position on next start
			RalroVikFactory.getInstance().getConfig().setValue("gps.last.lat", this.lastLocation.getLatitude());
			RalroVikFactory.getInstance().getConfig().setValue("gps.last.lon", this.lastLocation.getLongitude());

			// The order matters: lastLocation must be set before sharePosition, because the
			// getters it calls read it.
			addTrackPosition(l);
			GpxLogger.getInstance().writeLocation(l);
			SpeedoData.getInstance().locationChanged(l);
			PositionSharer.getInstance().sharePosition(getLatitude(), getLongitude(), getSpeedKmh(), getAltitudeMeter());
			return true;
		} else {
			Logger.info(CLASS_NAME, "setLastLocation", "no position");
			return false;
		}
	}

	/**
	 * get GPS number of satellites.
	 * 
	 * @return nrSats number of satellites
	 */
	public int getNrSats() {
		if (useNMEA)
			return RalroVikFactory.getInstance().getNMEAPosition().getNrSatallites();

		return this.nrSats;
	}

	/**
	 * set GPS number of (visible) satellites.
	 * 
	 * @param nrSats
	 *            new number of satellites
	 */
	public void setNrSats(int nrSats) {
		this.nrSats = nrSats;
	}

	/**
	 * get GPS number of used satellites.
	 * 
	 * @return nrSats number of satellites
	 */
	public int getNrSatsUsed() {
		if (useNMEA)
			return RalroVikFactory.getInstance().getNMEAPosition().getNrSatallitesUsed();

		return this.nrSatsUsed;
	}

	/**
	 * set GPS number of used satellites.
	 * 
	 * @param nrSatsUsed
	 *            new number of satellites
	 */
	public void setNrSatsUsed(int nrSatsUsed) {
		this.nrSatsUsed = nrSatsUsed;
	}

	/**
	 * @return the track
	 */
	public Track getTrack() {
		return this.track;
	}
	
	/**
	 * add a new position to the track.
	 * @param l new location
	 */
	private void addTrackPosition (Location l) {
		// Locks the track, because the fake thread and the UI thread can both reach here through
		// setLastLocation.
		synchronized (this.track) {
			int maxSize = RalroVikFactory.getInstance().getConfig().getIntValue("map.track.size", 500);
			int intervall = RalroVikFactory.getInstance().getConfig().getIntValue("map.track.poiDistance", 1); // in km or miles
			int actualSize = track.getTrackSize();
			TrackTimePosition pos = new TrackTimePosition(l.getLatitude(), l.getLongitude(), System.currentTimeMillis());
			
			PoiWithTypeDescription poi = null;
			
			if (actualSize > 0) {
				// check if add POI-text
				if (intervall > 0) { 
					// Distance grows only while distance tagging is on; with intervall 0 no
					// distance is ever added up.
					trackDistanceMeter += track.getLastTrackPosition().distanceTo(pos);
					
					if (RalroVikFactory.getInstance().getConfig().getIntValue("unit", 0) == 0) {
						// SI
						if (trackDistanceMeter > (trackLastTaggedDist+intervall)*1000) {
							poi = new PoiWithTypeDescription(l.getLatitude(), l.getLongitude(), ((int)trackDistanceMeter)+" m", (trackLastTaggedDist+intervall)+" km");
							poi.setType("distance");
							poi.setDescription(track.getName());

							track.addPoi(poi);
							
							// next tag after another intervall km
							trackLastTaggedDist += intervall;
							Logger.debug(CLASS_NAME, "addTrackPosition", "add POI for distance: "+(trackLastTaggedDist+1)+" km");
						}
					} else {
						// US
						if (trackDistanceMeter*SpeedoData.METER_TO_MILES > trackLastTaggedDist+intervall) {
							poi = new PoiWithTypeDescription(l.getLatitude(), l.getLongitude(), new DecimalFormat("0.000").format(trackDistanceMeter*SpeedoData.METER_TO_MILES)+" mi", (trackLastTaggedDist+intervall)+" miles");
							poi.setType("distance");
							poi.setDescription(track.getName());

							track.addPoi(poi);
							
							// next tag after another intervall miles
							trackLastTaggedDist += intervall;
							Logger.debug(CLASS_NAME, "addTrackPosition", "add POI for distance: "+(trackLastTaggedDist+1)+" miles");
						}
					}
				}
			}

			// maxSize 0 keeps only the current position; the older one is dropped after the new
			// position is added at the end.
			if (maxSize == 0) {
				// only keep current position as track
				if (track.getTrackSize() > 1) {
					while (track.getTrackSize() > 1) {
						track.removeTrack(1);
					}
				}
			} else if (actualSize > maxSize) {
				Logger.debug(CLASS_NAME, "addTrackPosition", "size: "+actualSize+"/"+maxSize);
				// Only the oldest two thirds are thinned, so recent points keep full detail. For
				// example, 600 points give start 400.
				int start = (int)(actualSize*2.0f/3.0f);
				TrackPosition tp = null;
				TrackTimePosition ttp = null;
				
				int index = 0;
				
				// Reads element 0 only for the debug line below, which assumes the first element
				// is a TrackTimePosition.
				tp = (TrackPosition)track.getTrack().elementAt(index);
				if (tp instanceof TrackTimePosition) {
					ttp = (TrackTimePosition)tp;
				}

				Logger.debug(CLASS_NAME, "addTrackPosition", "trackMinutesToKeep: "+trackMinutesToKeep+" start: "+start+" "+(ttp.getTime()));

				long diff = 0;
				long last = 0;
				
				// thin out the older part of the track: drop positions closer in time than trackMinutesToKeep
				for (int i=0; i < start; i++) {
					tp = (TrackPosition)track.getTrack().elementAt(index);
					if (tp instanceof TrackTimePosition) {
						ttp = (TrackTimePosition)tp;
						
						if (last == 0) {
							last = ttp.getTime();
							index++;
						} else {
							diff = ttp.getTime()-last;
							if (diff < trackMinutesToKeep*60*1000) { // milliseconds
								track.removeTrack(index);
								Logger.debug(CLASS_NAME, "addTrackPosition", "removed: "+index+" diff: "+diff);
							} else {
								last = ttp.getTime();
								index++;
							}
						}
					}
				}
				
				actualSize = track.getTrackSize();
				Logger.debug(CLASS_NAME, "addTrackPosition", "size after: "+actualSize+"/"+maxSize+" trackMinutesToKeep: "+trackMinutesToKeep+"/"+(int)(trackMinutesToKeep*60*1000));
				// If thinning did not bring the size below maxSize, the minimum gap grows by 0.2
				// minutes (12 s) so the next pass removes more. The gap never shrinks again.
				if (actualSize >= maxSize) {
					trackMinutesToKeep += 0.2f;
				}
			}
			
			// An empty track gets a Start POI before its first position is added.
			if (track.getTrackSize() == 0) {
				poi = new PoiWithTypeDescription(pos.getLatitude(), pos.getLongitude(), "Start", "Start");
				poi.setType("start");
				poi.setDescription(track.getName());
				track.addPoi(poi);
			}
			
			if ((maxSize >= 0) || (track.getTrackSize() == 0)) {
				track.addTrackPosition(pos);
			}
			if (maxSize == 0) {
				// only keep current position as track
				while (track.getTrackSize() > 1) {
					track.removeTrack(0);
				}
			}
		}
	}
	
	/**
	 * this runs an fake GPS service.<br>
	 * enabled in config with gps.fake=true, 
	 */
	@Override
	public void run() {
		this.fakeLocation.setLatitude(49.8);
		this.fakeLocation.setLongitude(8.5);
		this.fakeLocation.setAltitude(100);
		this.fakeLocation.setBearing(135);
		this.fakeLocation.setSpeed(3);
		this.fakeLocation.setAccuracy(10);
		
		float pressure = 1013.0f;
		
		// Loops until finish() sets fakeLocation to null; exceptions are only logged, so one
		// failure does not stop the thread.
		while (this.fakeLocation != null) {
			try {
				if ((RalroVikFactory.getInstance().getConfig().getBooleanValue("gps.fake", false)) ||
					RalroVikFactory.getInstance().getConfig().getBooleanValue("sensor.barometer.fake", false)) {
					Logger.info(CLASS_NAME, "run", "fake position");
					
					this.fakeLocation.setTime(System.currentTimeMillis());
					
					// Each step moves the position by up to ±0.005 degrees on each axis.
					this.fakeLocation.setLongitude(this.fakeLocation.getLongitude()+(Math.random()-0.5)/100.0);
					this.fakeLocation.setLatitude(this.fakeLocation.getLatitude()+(Math.random()-0.5)/100.0);
					this.fakeLocation.setAltitude(this.fakeLocation.getAltitude()+(Math.random()-0.5));
					this.fakeLocation.setSpeed((float)Math.random()*30f);
					this.fakeLocation.setBearing((float)(this.fakeLocation.getBearing()+(new Random().nextFloat()-0.5f)*5));
					this.fakeLocation.setAccuracy((float)(Math.random()*50));
					
					// -- Fake Satellite ----
					
					int nrSats = (int)(new Random().nextDouble()*12);
					for (int i=0; i < nrSats; i++) {
						NmeaSatellite sat = new NmeaSatellite();
						sat.setName(""+(int)(new Random().nextDouble()*40));
						sat.setAzimuth((int)(new Random().nextDouble()*90));
						sat.setElevation((int)(new Random().nextDouble()*90));
						sat.setSignalNoiseRatio((int)(new Random().nextDouble()*40));
						
						RalroVikFactory.getInstance().getNMEAPosition().getGpsPosition().addSatellite(sat);
					}
					nrSats = (int)(new Random().nextDouble()*12);
					for (int i=0; i < nrSats; i++) {
						NmeaSatellite sat = new NmeaSatellite();
						sat.setName(""+(int)(new Random().nextDouble()*80));
						sat.setAzimuth((int)(new Random().nextDouble()*90));
						sat.setElevation((int)(new Random().nextDouble()*90));
						sat.setSignalNoiseRatio((int)(new Random().nextDouble()*90));
						
						RalroVikFactory.getInstance().getNMEAPosition().getGlonassPosition().addSatellite(sat);
					}

					// inform listener trough broadcast
					RalroVikFactory.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread, so the location is stored on the same thread
							// as real sensor updates.
							GpsData.this.setLastLocation(GpsData.this.fakeLocation);
						}
					});
					RalroVikFactory.getInstance().broadcast("com.ralrovik.data.nmea.sat.change");
				
					Logger.info(CLASS_NAME, "run", "sended");
				}
				
				if (RalroVikFactory.getInstance().getConfig().getBooleanValue("sensor.barometer.fake", false)) {
					pressure += Math.random()-0.5;
					RalroVikFactory.getInstance().getMapData().setPressure(pressure);
				}
				
				// Sleeps 0 to 3 whole seconds; 0 means the next pass starts at once.
				Thread.sleep(new Random().nextInt(4)*1000);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME, "run", e);
			}
		}
	}

	public void finish() {
		track.clear();
		this.lastLocation = null;
		this.fakeLocation = null;
		// Clearing INSTANCE lets getInstance build a fresh object with a new fake thread; the old
		// thread ends once it sees fakeLocation is null.
		INSTANCE = null;
	}

	public float getCompassDirection() {
		return compassDirection;
	}

	public void setCompassDirection(float compassDirection) {
		// Adding 720 keeps inputs down to -720 non-negative before the modulo: -90 gives 270, and
		// 450 gives 90.
		this.compassDirection = (compassDirection+720) % 360;
	}

	public float getCompassFilterDirection() {
		return compassFilterDirection;
	}

	public void setCompassFilterDirection(float compassFilterDirection) {
		this.compassFilterDirection = (compassFilterDirection+720) % 360;
	}

	public float getCompassOldDirection() {
		return compassOldDirection;
	}

	/**
	 * Unlike the other two setters, this value is stored without wrapping into 0 to 360.
	 */
	public void setCompassOldDirection(float compassDirection) {
		this.compassOldDirection = compassDirection;
	}

	
	/** get all visible satellites, used and unused */
	public Vector<GpsSatellite> getSatellites() {
		synchronized (this.sats) {
			// The lock covers only the read; the caller gets the live Vector itself.
			return this.sats;
		}
	}

	/** get all used satellites for calculation fix */
	public Vector<GpsSatellite> getUsedSatellites() {
		Vector<GpsSatellite> res = new Vector<>();

		synchronized (this.sats) {
			for (int i=0; i < this.sats.size(); i++) {
				if (this.sats.elementAt(i).usedInFix()) {
					res.add(this.sats.elementAt(i));
				}
			}
			
			return res;
		}
	}
	
	/** set all active (visible) satellites */
	public void setSatellites(Vector<GpsSatellite> newSats) {
		synchronized (this.sats) {
			// Replaces the reference instead of copying, so later changes by the caller to newSats
			// are seen here.
			this.sats = newSats;
		}
		// inform listener trough broadcast
		RalroVikFactory.getInstance().broadcast("com.ralrovik.data.nmea.sat.change");
	
		Logger.info(CLASS_NAME, "setSatellites", "sended");
	}

	public boolean hasGlonassSatellites() {
		synchronized (this.sats) {
			for (GpsSatellite s: this.sats) {
				if (s.getPrn() >= 64) {
					return true;  // PRN >= 64: Glonass
				}
			}
			return false;
		}
	}

}
