/*
 * Tracks a recording session from GPS fixes and pressure readings: distance, elapsed time, maximum
 * speed, altitude extremes and climb and descent totals, and speaks progress through Speech. One
 * instance is built when the class loads, and its constructor resets and starts recording, which
 * launches a background thread running run. Callers feed data through locationChanged and
 * pressureChanged. The thread wakes about once a second to announce lost or found GPS and minute
 * milestones, and to broadcast a data-change event. start, pause, resume and stop switch between
 * recording and idle; elapsed time is a stored total plus the span since the last start or resume.
 */
package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.gps.CoordinateCalculator;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.speech.Speech;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.util.DoubleFilter;

import java.text.DecimalFormat;

/**
 * Speedo data related methods.
 */
public class SpeedoData implements Runnable, RalroVikConfigKeys {

	/**
	 * Unit factors used by the getters and announcements; distances are kept in meters and speeds
	 * in meters per second, and these convert on the way out.
	 */
	public static final double MPS_TO_KMH = 3.6;
	public static final double KMH_TO_MPH = 0.62137119223733;
	public static final double MILES_TO_METER = 1609.344;
	public static final double METER_TO_MILES = 0.000621371192;
	public static final double METER_TO_FEET = 3.2808399;

	public static final double MPH_TO_MPS = 0.44704;

	public static final double MPS_TO_MPH = 2.2369362920544;

	private static final String CLASS_NAME = SpeedoData.class.getName();

	/**
	 * Smooths raw GPS altitudes before they reach the history, the min/max checks and the climb
	 * totals; the size 15 given here is replaced in the constructor by the configured size.
	 */
	private FloatFilter altitudeFilter = new FloatFilter(15);
	private HistoryData altitudeHistory = new HistoryData();
	
	/**
	 * Milliseconds recorded before the current run; the running span is added only while started,
	 * in getElapsedTime.
	 */
	private long elapsedTime = 0;
	/**
	 * Position filters that average coordinates for the filtered distance; their size also decides
	 * which distance the getters report, raw at size 1 and filtered above 1.
	 */
	private DoubleFilter latitudeFilter = new DoubleFilter(1);
	private DoubleFilter longitudeFilter = new DoubleFilter(1);

	// speedo values
	private double distance = 0; // in meter
	/**
	 * Sum of steps between successive filtered positions, kept alongside the raw sum in distance.
	 */
	private double distanceFiltered = 0; // in meter
	private float maxSpeed = 0; // in m/s
	/**
	 * Starts true so that the first fresh fix seen by run is announced as GPS found.
	 */
	private boolean gpsLost = true;

	// altitude values
	private float altMax = Float.NaN;
	private float altMin = Float.NaN;
	private float altDiff = 0;
	private float altDiffUp = 0;
	private float altDiffDown = 0;
	/**
	 * Time and filtered altitude of the last climb sample; samples are taken at most every 10
	 * seconds, and NaN means no baseline yet.
	 */
	private long altDiffLastTime = 0;
	private float altDiffLastValue = Float.NaN;

	// altitude values with air pressure
	private float altDiffPressure = 0;
	private float altDiffPressureUp = 0;
	private float altDiffPressureDown = 0;
	/**
	 * Time and raw pressure of the last accepted pressure baseline, used the same way as the
	 * altitude baseline above.
	 */
	private long altDiffPressureLastTime = 0;
	private float altDiffPressureLastValue = Float.NaN;

	// internal values
	private Location lastLocation = null;
	/**
	 * Last position the filtered distance was measured from; it is seeded from lastLocation on the
	 * first step after a reset.
	 */
	private Location lastDistanceFilterLocation = null;
	private boolean started = false;
	private long startTime = System.currentTimeMillis();
	/**
	 * Announcement markers: the last km and minute milestones spoken, with the elapsed seconds and
	 * meters at that moment, so each announcement can report the stretch since the previous one.
	 */
	private int lastSpokenKm = 0;
	private int lastSpokenKmSec = 0;
	private int lastSpokenMin = 0;
	private int lastSpokenMinMeter = 0;
	/**
	 * Identifies the one thread allowed to keep looping in run; setting it to null or to a new
	 * thread makes an older loop exit on its next check.
	 */
	private Thread updater = null;

	/**
	 * Created eagerly, so the first use of the class resets all data and starts the updater
	 * thread.
	 */
	private static final SpeedoData instance = new SpeedoData();

	/**
	 * Create a new object.
	 */
	private SpeedoData() {
		// Filter sizes are read from configuration once here; reset keeps these sizes when it
		// rebuilds the position filters.
		altitudeFilter.setSize(RalroVikFactory.getInstance().getConfig().getIntValue("speedo.altfilter.size", 15));
		latitudeFilter.setSize(RalroVikFactory.getInstance().getConfig().getIntValue("speedo.posfilter.size", 1));
		latitudeFilter.setMustBeFilled(false);
		longitudeFilter.setSize(RalroVikFactory.getInstance().getConfig().getIntValue("speedo.posfilter.size", 1));
		longitudeFilter.setMustBeFilled(false);
		// start calls reset again itself, so this reset only adds an extra log line and map reset.
		reset();
		start();
	}

	/**
	 * Get the instance.
	 * 
	 * @return The instance
	 */
	public synchronized static SpeedoData getInstance() {
		return instance;
	}

	/**
	 * Is started (recording)?
	 * @return is started
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Get distance in meter.
	 * 
	 * @return The distance
	 */
	public double getDistanceMeter() {
		// A position filter of size 1 holds only the latest fix, so the raw sum is reported; above
		// 1 the smoothed sum is used.
		if (latitudeFilter.getSize() > 1) {
			return distanceFiltered;
		} else {
			return distance;
		}
	}

	/**
	 * Get distance in miles.
	 * 
	 * @return The distance
	 */
	public double getDistanceMiles() {
		// Same choice as getDistanceMeter, then converted; for example, 1609.344 m gives about 1
		// mile.
		if (latitudeFilter.getSize() > 1) {
			return distanceFiltered * METER_TO_MILES;
		} else {
			return distance * METER_TO_MILES;
		}
	}

	/**
	 * Reset all data to zero.
	 */
	public synchronized void reset() {
		Logger.info(CLASS_NAME, "reset", "start");
		lastLocation = null;
		lastDistanceFilterLocation = null;
		// Rebuilding the filters drops every buffered coordinate while keeping the configured
		// size, so a new session never averages in positions from the old one.
		latitudeFilter = new DoubleFilter(latitudeFilter.getSize());
		latitudeFilter.setMustBeFilled(false);
		longitudeFilter = new DoubleFilter(longitudeFilter.getSize());
		longitudeFilter.setMustBeFilled(false);
		distance = 0;
		distanceFiltered = 0;
		maxSpeed = 0;
		elapsedTime = 0;
		// Clearing lastLocation also means the next locationChanged call takes the first-fix
		// branch, which can trigger autostart.
		startTime = System.currentTimeMillis();
		lastSpokenKm = 0;
		lastSpokenKmSec = 0;
		lastSpokenMin = 0;
		lastSpokenMinMeter = 0;
		altMax = Float.NaN;
		altMin = Float.NaN;
		altDiff = 0;
		altDiffUp = 0;
		altDiffDown = 0;
		altDiffLastTime = 0;
		altDiffLastValue = Float.NaN;
		altDiffPressure = 0;
		altDiffPressureUp = 0;
		altDiffPressureDown = 0;
		altDiffPressureLastTime = 0;
		altDiffPressureLastValue = Float.NaN;

		// reset map data too
		RalroVikFactory.getInstance().getMapData().reset();
	}

	/**
	 * Reset distance only.
	 */
	public synchronized void resetDistance() {
		// Leaves time, speed, altitude and announcement markers as they are; only the two distance
		// sums restart from zero.
		distance = 0;
		distanceFiltered = 0;
	}

	/**
	 * Reset values and start recording.
	 */
	public synchronized void start() {
		Logger.info(CLASS_NAME, "start", "start");
		// A start always begins a fresh session; use resume to continue the current one.
		reset();
		started = true;
		startTime = System.currentTimeMillis();
		// A thread is created only if none is registered; pause clears the field, so start after
		// pause creates a new one.
		if (updater == null) {
			updater = new Thread(this);
			updater.start();
		}
	}

	/**
	 * Stop recording.
	 */
	public synchronized void stop() {
		Logger.info(CLASS_NAME, "stop", "start");
		// pause stops the clock first, so the summary below uses a fixed elapsed time.
		pause();

		// say some basics about the ride
		StringBuffer tmpSB = new StringBuffer();
		tmpSB.append(Text.getText(Text.SAY_SPEEDO_DISTANCE, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		// Distance is cut to whole meters before being turned into words.
		tmpSB.append(" ").append(Speech.numberToWord((int) getDistanceMeter()));
		tmpSB.append(" ").append(Text.getText(Text.SAY_SPEEDO_METER, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		Logger.info(CLASS_NAME, "stop", tmpSB.toString());
		tmpSB.append(". ");
		tmpSB.append(Text.getText(Text.SAY_SPEEDO_TIME, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

		long elapsedSec = getElapsedTime() / 1000;
		// Minutes are spoken from 60 seconds on; the seconds part is always spoken as the
		// remainder, e.g. 125 s gives 2 minutes and 5 seconds.
		if (elapsedSec >= 60) {
			tmpSB.append(" ").append(Speech.numberToWord((int) elapsedSec / 60));
			tmpSB.append(" ").append(Text.getText(Text.SAY_SPEEDO_MINUTES, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		}
		tmpSB.append(" ").append(Speech.numberToWord((int) elapsedSec % 60));
		tmpSB.append(" ").append(Text.getText(Text.SAY_SPEEDO_SECONDS, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		tmpSB.append(". ");
		tmpSB.append(Text.getText(Text.SAY_SPEEDO_SPEED, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		DecimalFormat tmpDF = new DecimalFormat("0.00");
		// Average speed is formatted with two decimals, for example 12.345 km/h becomes 12.35 in
		// the default locale.
		tmpSB.append(" ").append(tmpDF.format(getAverageSpeedKmH()));
		tmpSB.append(" ").append(Text.getText(Text.SAY_SPEEDO_KMH, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		Logger.info(CLASS_NAME, "stop", tmpSB.toString());
		// Seconds per km is cut to whole seconds before being formatted as a spoken time.
		tmpSB.append(". ").append(Speech.getTimeString(Text.SAY_SPEEDO_TIME_AVG, (long) getAverageSpeedSecKm()));
		Speech.say(tmpSB.toString());
	}

	/**
	 * Pause recording.
	 */
	public synchronized void pause() {
		// Adding the span only while started keeps a second pause from counting the idle time
		// twice.
		if (started) {
			elapsedTime = elapsedTime + System.currentTimeMillis() - startTime;
		}
		started = false;
		// Clearing the field makes the running loop in run see that it is no longer the registered
		// thread and exit after its current pass.
		updater = null;
	}

	/**
	 * Resume recording.
	 */
	public synchronized void resume() {
		// Unlike start, nothing is reset; elapsed time continues from the stored total.
		started = true;
		startTime = System.currentTimeMillis();
		if (updater == null) {
			updater = new Thread(this);
			updater.start();
		}
	}

	/**
	 * Get elapsed time.
	 * 
	 * @return The elapsed time
	 */
	public long getElapsedTime() {
		if (started) {
			// For example, 60000 ms stored plus a start 30 s ago gives 90000 ms.
			return elapsedTime + (System.currentTimeMillis() - startTime);
		} else {
			return elapsedTime;
		}
	}

	/**
	 * Get max speed
	 * 
	 * @return The max speed
	 */
	public double getSpeedKmhMax() {
		// For example, 10 m/s gives 36 km/h.
		return maxSpeed * MPS_TO_KMH;
	}

	/**
	 * Get max speed in mph.
	 * 
	 * @return The max speed
	 */
	public double getSpeedMphMax() {
		return maxSpeed * MPS_TO_MPH;
	}

	/**
	 * Get average speed.
	 * 
	 * @return The average speed in km/h
	 */
	public double getAverageSpeedKmH() {
		// Zero distance returns 0 without looking at the time.
		if (getDistanceMeter() == 0) {
			return 0;
		}
		// Milliseconds to hours; for example, 5000 m in 1800000 ms is 0.5 h, giving 5 / 0.5 = 10
		// km/h.
		double tmpHours = (double) getElapsedTime() / 1000 / 60 / 60;
		return (double) getDistanceMeter() / 1000 / tmpHours;
	}

	/**
	 * Get average speed in mph.
	 * 
	 * @return The average speed in mph
	 */
	public double getAverageSpeedMpH() {
		if (getDistanceMeter() == 0) {
			return 0;
		}
		double tmpHours = (double) getElapsedTime() / 1000 / 60 / 60;
		// Same time base as the km/h version, but divides the distance in miles.
		return getDistanceMiles() / tmpHours;
	}

	/**
	 * Get average speed in time per km.
	 * 
	 * @return The average speed in s/km
	 */
	public double getAverageSpeedSecKm() {
		if (getDistanceMeter() == 0) {
			return 0;
		}
		// Seconds per kilometer; for example, 1800 s over 5000 m gives 1800 / 5 = 360 s/km.
		return (double) getElapsedTime() / 1000 / ((double) getDistanceMeter() / 1000);
	}

	/**
	 * Get average speed in time per mile.
	 * 
	 * @return The average speed in s/mile
	 */
	public double getAverageSpeedSecMile() {
		if (getDistanceMeter() == 0) {
			return 0;
		}
		// For example, 1800 s over 1609.344 m, which is 1 mile, gives 1800 s per mile.
		return (double) getElapsedTime() / 1000 / getDistanceMiles();
	}

	/**
	 * Set location changed.
	 * 
	 * @param pLocation The new location
	 */
	public void locationChanged(Location pLocation) {
		// calculate distance to last position
		if (lastLocation != null) {
			if (started) {
				// The raw distance adds each step between consecutive fixes only while recording;
				// when paused, fixes still update lastLocation but add nothing.
				distance = distance + lastLocation.distanceTo(pLocation);
				if (lastDistanceFilterLocation == null) {
					lastDistanceFilterLocation = lastLocation;
				}
				latitudeFilter.addValue(pLocation.getLatitude());
				longitudeFilter.addValue(pLocation.getLongitude());
				// Averaged coordinates; they are NaN or zero when the filter has no usable value,
				// and the step is then skipped.
				double tmpLat = latitudeFilter.getFilteredValue();
				double tmpLon = longitudeFilter.getFilteredValue();
				if (!Double.isNaN(tmpLat) && (tmpLat != 0) && !Double.isNaN(tmpLon) && (tmpLon != 0)) {
					double tmpDistance = CoordinateCalculator.distance(tmpLat, tmpLon, lastDistanceFilterLocation.getLatitude(),
							lastDistanceFilterLocation.getLongitude());
					if (Double.isNaN(tmpDistance)) {
						Logger.warn(CLASS_NAME, "locationChanged",
								"no distance: " + tmpLat + "/" + tmpLon + " -> " + lastDistanceFilterLocation.getLatitude() + "/"
										+ lastDistanceFilterLocation.getLongitude());
					} else {
						// The averaged point becomes the new origin, so each filtered step is
						// measured between smoothed positions and not against the raw fix.
						distanceFiltered = distanceFiltered + tmpDistance;
						Location tmpLocation = new Location("Filter");
						tmpLocation.setLatitude(tmpLat);
						tmpLocation.setLongitude(tmpLon);
						lastDistanceFilterLocation = tmpLocation;
					}
				} else {
					Logger.warn(CLASS_NAME, "locationChanged", "no filterposition");
				}
				Logger.debug(CLASS_NAME, "locationChanged", "distance: " + ((int) distance) + " filtered: " + ((int) distanceFiltered));
			}
			// Whole kilometers, taken from the same source the getters use, so the spoken figure
			// matches the displayed distance.
			long distanceKm = (long) distance / 1000;
			if (latitudeFilter.getSize() > 1) {
				distanceKm = (long) distanceFiltered / 1000;
			}
			long speakDifference = RalroVikFactory.getInstance().getConfig().getLongValue("speedo.say.km.dist", 1);
			// A milestone is due once distance reaches the last spoken mark plus the configured
			// step; this check also runs when not recording, but the distance does not grow then.
			if (distanceKm >= (lastSpokenKm + speakDifference)) {
				// speak distance
				if (RalroVikFactory.getInstance().getConfig().getBooleanValue("speedo.say.km", true)) {
					StringBuffer tmpSB = new StringBuffer();
					tmpSB.append(Text.getText(Text.SAY_SPEEDO_DISTANCE, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
					tmpSB.append(" ").append(Speech.numberToWord((int) distanceKm));
					tmpSB.append(" ").append(Text.getText(Text.SAY_SPEEDO_KILOMETER, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
					Logger.info(CLASS_NAME, "locationChanged", tmpSB.toString());
					tmpSB.append(". ");
					if (RalroVikFactory.getInstance().getConfig().getBooleanValue("speedo.say.km.time", true)) {
						// Time for this stretch: total elapsed seconds minus those stored at the
						// previous milestone.
						tmpSB.append(Speech.getTimeString((getElapsedTime() / 1000) - lastSpokenKmSec));
						tmpSB.append(". ");
					}
					if (RalroVikFactory.getInstance().getConfig().getBooleanValue("speedo.say.km.avgTime", true)) {
						double currentDistance = getDistanceMeter();
						// Average seconds per km over the whole session; for example, 3000 s over
						// 10000 m is spoken as 300 s.
						long tmpTimeAvg = (long) ((getElapsedTime() / 1000.0) / (currentDistance / 1000));
						tmpSB.append(Speech.getTimeString(Text.SAY_SPEEDO_TIME_AVG, tmpTimeAvg));
						tmpSB.append(". ");
					}
					if (RalroVikFactory.getInstance().getConfig().getBooleanValue("speedo.say.km.allTime", true)) {
						long tmpTimeAll = getElapsedTime() / 1000;
						tmpSB.append(Speech.getTimeString(Text.SAY_SPEEDO_TIME_ALL, tmpTimeAll));
						tmpSB.append(". ");
					}
					if (RalroVikFactory.getInstance().getConfig().getBooleanValue("speedo.say.km.heartrate", true)) {
						int heartrateFiltered = RalroVikFactory.getInstance().getMapData().getHeartrateFiltered();
						if (heartrateFiltered > 0) {
							tmpSB.append(Text.getText(Text.SAY_SPEEDO_HEARTRATE, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
							tmpSB.append(" ").append(Speech.numberToWord(heartrateFiltered));
							tmpSB.append(" . ");
						}
					}
					Speech.say(tmpSB.toString());
				}
				// The mark is rounded down to a multiple of the step; for example, with a step of
				// 2 and 5 km reached, the mark becomes 4 and the next announcement is due at 6 km.
				lastSpokenKm = (int) (distanceKm - (distanceKm % speakDifference));
				Logger.info(CLASS_NAME, "locationChanged", "next speak (km): " + lastSpokenKm);
				// Stored so the next milestone can report only the time since this one.
				lastSpokenKmSec = (int) (getElapsedTime() / 1000);
			}
		} else {
			// No previous fix means this is the first location after a reset or at startup; with
			// autostart on, a fresh session begins and is announced.
			if (RalroVikFactory.getInstance().getConfig().getBooleanValue("speedo.autostart", true)) {
				reset();
				start();
				GUI.makeToast(Text.getText(Text.SAY_SPEEDO_STARTED));
				Speech.say(Text.getText(Text.SAY_SPEEDO_STARTED, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE) + ".");
			}
		}
		// calculate max speed and altitude
		if (pLocation != null) {
			// Maximum speed is tracked even when not recording; reset sets it back to zero.
			if (maxSpeed < pLocation.getSpeed()) {
				maxSpeed = pLocation.getSpeed();
			}

			double tmpAlt = pLocation.getAltitude();
			if (!Double.isNaN(tmpAlt)) {
				// Only real altitudes enter the filter; NaN fixes leave altitude state untouched.
				altitudeFilter.addValue((float) tmpAlt);
				float tmpFilterValue = altitudeFilter.getFilteredValue();
				if (!Float.isNaN(tmpFilterValue)) {
					altitudeHistory.addValue(System.currentTimeMillis(), tmpFilterValue);

					// check alt difference
					if (System.currentTimeMillis() - altDiffLastTime > 10000) {
						if (!Float.isNaN(altDiffLastValue)) {
							float deltaAlt = tmpFilterValue - altDiffLastValue;
							// For example, a baseline of 100 m and a new filtered 103 m adds 3 to
							// the total and 3 to the climb; a drop to 98 m instead adds 2 to the
							// total and 2 to the descent.
							altDiff = altDiff + Math.abs(deltaAlt);
							if (deltaAlt > 0) {
								altDiffUp += deltaAlt;
							} else {
								altDiffDown += Math.abs(deltaAlt);
							}
						}
						altDiffLastValue = tmpFilterValue;
						altDiffLastTime = System.currentTimeMillis();
					}

					// check alt max
					if (Float.isNaN(altMax) || (altMax < tmpFilterValue)) {
						altMax = tmpFilterValue;
					}
					// check alt min
					if (Float.isNaN(altMin) || (altMin > tmpFilterValue)) {
						altMin = tmpFilterValue;
					}
				}

			}
			// Stored at the end so the next call measures its step from this fix; run also reads
			// its time to detect a lost signal.
			lastLocation = new Location(pLocation);
		}
	}

	/**
	 * Thread runner.
	 */
	public void run() {
		Logger.info(CLASS_NAME, "run", "start");
		Configuration config = RalroVikFactory.getInstance().getConfig();
		// The loop ends once recording stops or another thread has been registered, so at most one
		// loop keeps running after a pause and resume.
		while (started && (updater != null) && Thread.currentThread() == updater) {
			try {
				// GPS related
				if (config.getBooleanValue("speedo.say.gpslost", true)) {
					int gpsLostTresholdSeconds = config.getIntValue("speedo.say.gpslost.time", 5);
					// Without a fix, or one with no time, nothing is announced in either
					// direction.
					if ((lastLocation == null) || (lastLocation.getTime() == 0)) {
						Logger.debug(CLASS_NAME, "run", "no location");
					} else if (System.currentTimeMillis() - lastLocation.getTime() > gpsLostTresholdSeconds * 1000) {
						// Announcements are spoken only when the state changes, not on every pass.
						if (gpsLost) {
							Logger.debug(CLASS_NAME, "run", "already lost");
						} else {
							Logger.info(CLASS_NAME, "run", "gps lost");
							Speech.say(Text.getText(Text.SAY_GPS_LOST, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
							gpsLost = true;
						}
					} else {
						if (gpsLost) {
							Logger.info(CLASS_NAME, "run", "gps found");
							Speech.say(Text.getText(Text.SAY_GPS_FOUND, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
							gpsLost = false;
						} else {
							Logger.debug(CLASS_NAME, "run", "already found");
						}
					}

				}

				// time related
				long elapsedTimeMinutes = getElapsedTime() / 1000 / 60;
				long speakDifference = config.getLongValue("speedo.say.min.time", 1);
				Logger.debug(CLASS_NAME, "run", "minutes: " + elapsedTimeMinutes);
				// Same milestone rule as for kilometers, using whole elapsed minutes and the
				// configured step.
				if (elapsedTimeMinutes >= (lastSpokenMin + speakDifference)) {
					StringBuffer tmpSB;
					if (config.getBooleanValue("speedo.say.min", true)) {
						tmpSB = new StringBuffer();
						tmpSB.append(Text.getText(Text.SAY_SPEEDO_TIME, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
						tmpSB.append(" ").append(Speech.numberToWord((int) elapsedTimeMinutes));
						tmpSB.append(" ").append(Text.getText(Text.SAY_SPEEDO_MINUTES, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
						Logger.info(CLASS_NAME, "run", tmpSB.toString());
						tmpSB.append(". ");
						if (config.getBooleanValue("speedo.say.min.dist", true)) {
							// Meters since the previous minute announcement, using the distance
							// stored in lastSpokenMinMeter.
							int distanceSinceLast = (int) (getDistanceMeter() - lastSpokenMinMeter);
							tmpSB.append(Text.getText(Text.SAY_SPEEDO_DISTANCE, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
							tmpSB.append(" ").append(Speech.numberToWord(distanceSinceLast));
							tmpSB.append(" ").append(Text.getText(Text.SAY_SPEEDO_METER, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
							tmpSB.append(". ");
						}
						if (config.getBooleanValue("speedo.say.min.avgTime", true)) {
							// Skipped at zero distance, where the division would not give a usable
							// time.
							if (getDistanceMeter() > 0) {
								double currentDistance = getDistanceMeter();
								long tmpTimeAvg = (long) ((getElapsedTime() / 1000.0) / (currentDistance / 1000));
								tmpSB.append(Speech.getTimeString(Text.SAY_SPEEDO_TIME_AVG, tmpTimeAvg));
								tmpSB.append(". ");
							}
						}
						if (config.getBooleanValue("speedo.say.min.distAll", true)) {
							int distanceTmp = (int) (getDistanceMeter());
							tmpSB.append(Speech.getDistanceString(Text.SAY_SPEEDO_DISTANCE_ALL, distanceTmp));
							tmpSB.append(". ");
						}
						if (config.getBooleanValue("speedo.say.min.heartrate", true)) {
							int heartrateFiltered = RalroVikFactory.getInstance().getMapData().getHeartrateFiltered();
							if (heartrateFiltered > 0) {
								tmpSB.append(Text.getText(Text.SAY_SPEEDO_HEARTRATE, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
								tmpSB.append(" ").append(Speech.numberToWord(heartrateFiltered));
								tmpSB.append(" . ");
							}
						}
						Speech.say(tmpSB.toString());
					}
					// Rounded down to a multiple of the step; for example, with a step of 5 at 12
					// minutes the mark becomes 10 and the next announcement is due at 15.
					lastSpokenMin = (int) (elapsedTimeMinutes - (elapsedTimeMinutes % speakDifference));
					Logger.info(CLASS_NAME, "run", "next speak (min): " + lastSpokenMin);
					lastSpokenMinMeter = (int) (getDistanceMeter());
				}

				// Sent every pass, about once a second, whether or not anything changed.
				RalroVikFactory.getInstance().broadcast("com.ralrovik.data.change");
				Thread.sleep(1000);
			} catch (Throwable tmpE) {
				// something's going wrong....
				Logger.warn(CLASS_NAME, "run", tmpE);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}
		}
		Logger.info(CLASS_NAME, "run", "stop");
	}

	/**
	 * Get highest altitude in meter.
	 * 
	 * @return The altitude in meter
	 */
	public double getAltitudeMeterMax() {
		// Adds the configured offset, default -45, to the filtered maximum; before any altitude
		// arrives altMax is NaN and so is the result.
		return altMax + RalroVikFactory.getInstance().getConfig().getLongValue("gps.alt.offset", -45);
	}

	/**
	 * Get highest altitude in feet.
	 * 
	 * @return The altitude in feet
	 */
	public double getAltitudeFeetMax() {
		// Converted after the offset is applied, so the feet value includes it.
		return getAltitudeMeterMax() * METER_TO_FEET;
	}

	/**
	 * Get lowest altitude in meter.
	 * 
	 * @return The altitude in meter
	 */
	public double getAltitudeMeterMin() {
		// Same offset as the maximum; NaN until the first filtered altitude.
		return altMin + RalroVikFactory.getInstance().getConfig().getLongValue("gps.alt.offset", -45);
	}

	/**
	 * Get lowest altitude in feet.
	 * 
	 * @return The altitude in feet
	 */
	public double getAltitudeFeetMin() {
		return getAltitudeMeterMin() * METER_TO_FEET;
	}

	/**
	 * Get altitude difference this session.
	 * 
	 * @return The altitude in meter
	 */
	public float getAltitudeMeterDiff() {
		// Total of climb and descent together, without the offset, which cancels out in
		// differences.
		return altDiff;
	}

	/**
	 * Get altitude difference this session;
	 * 
	 * @return The altitude in feet
	 */
	public float getAltitudeFeetDiff() {
		return (float) (altDiff * METER_TO_FEET);
	}

	/**
	 * Get altitude up difference this session .
	 * 
	 * @return The altitude in meter
	 */
	public float getAltitudeMeterDiffUp() {
		return altDiffUp;
	}

	/**
	 * Get altitude up difference this session.
	 * 
	 * @return The altitude in feet
	 */
	public float getAltitudeFeetDiffUp() {
		return (float) (altDiffUp * METER_TO_FEET);
	}

	/**
	 * Get altitude down difference this session.
	 * 
	 * @return The altitude in meter
	 */
	public float getAltitudeMeterDiffDown() {
		return altDiffDown;
	}

	/**
	 * Get altitude down difference this session.
	 * 
	 * @return The altitude in feet
	 */
	public float getAltitudeFeetDiffDown() {
		return (float) (altDiffDown * METER_TO_FEET);
	}

	/**
	 * Get altitude filtered.
	 * 
	 * @return The altitude in meter
	 */
	public float getAltitudeMeterFiltered() {
		// Current smoothed altitude plus the same configured offset as the extremes.
		return altitudeFilter.getFilteredValue() + RalroVikFactory.getInstance().getConfig().getLongValue("gps.alt.offset", -45);
	}

	/**
	 * Get altitude difference this session (pressure).
	 * 
	 * @return The altitude in meter
	 */
	public float getAltitudeMeterDiffPressure() {
		return altDiffPressure;
	}

	/**
	 * Get altitude difference this session (pressure);
	 * 
	 * @return The altitude in feet
	 */
	public float getAltitudeFeetDiffPressure() {
		return (float) (altDiffPressure * METER_TO_FEET);
	}

	/**
	 * Get altitude up difference this session (pressure).
	 * 
	 * @return The altitude in meter
	 */
	public float getAltitudeMeterDiffPressureUp() {
		return altDiffPressureUp;
	}

	/**
	 * Get altitude up difference this session (pressure).
	 * 
	 * @return The altitude in feet
	 */
	public float getAltitudeFeetDiffPressureUp() {
		return (float) (altDiffPressureUp * METER_TO_FEET);
	}

	/**
	 * Get altitude down difference this session (pressure).
	 * 
	 * @return The altitude in meter
	 */
	public float getAltitudeMeterDiffPressureDown() {
		return altDiffPressureDown;
	}

	/**
	 * Get altitude down difference this session (pressure).
	 * 
	 * @return The altitude in feet
	 */
	public float getAltitudeFeetDiffPressureDown() {
		return (float) (altDiffPressureDown * METER_TO_FEET);
	}

	/**
	 * Pressure Value changed.
	 * 
	 * @param pValue The pressure value.
	 */
	public void pressureChanged(float pValue) {
		try {
			// NaN readings are ignored entirely and do not move the baseline or its time.
			if (!Float.isNaN(pValue)) {
				// check pressure difference
				if (System.currentTimeMillis() - altDiffPressureLastTime > 10000) {
					if (!Float.isNaN(altDiffPressureLastValue)) {
						// Both pressures are turned into heights with BarometerCalculator and
						// compared, not the raw pressures.
						float altitudeCurrent = BarometerCalculator.calculateHeight(pValue);
						float altitudeFormer = BarometerCalculator.calculateHeight(altDiffPressureLastValue);
						// use difference >= 1 only
						float altDifferenceTmp = altitudeCurrent - altitudeFormer;

						// The baseline only moves when the change reaches 1 m, so slow drift is
						// measured against the older baseline; for example, heights of 200.4,
						// 200.8 and 201.1 over a 200 m baseline count only the last, as 1.1 m up.
						if (Math.abs(altDifferenceTmp) >= 1) {
							altDiffPressure = altDiffPressure + Math.abs(altDifferenceTmp);
							if (altDifferenceTmp > 0) {
								altDiffPressureUp += altDifferenceTmp;
							} else {
								altDiffPressureDown += Math.abs(altDifferenceTmp);
							}
							altDiffPressureLastValue = pValue;
							altDiffPressureLastTime = System.currentTimeMillis();
						}
					} else {
						// The first valid reading after a reset only becomes the baseline.
						altDiffPressureLastValue = pValue;
						altDiffPressureLastTime = System.currentTimeMillis();
					}
				}
			}
		} catch (Exception tmpE) {
			Logger.warn(CLASS_NAME, "pressureChanged", tmpE);
		}
	}

	/**
	 * Get current distance as text.
	 * 
	 * @return The text
	 */
	public String getDistanceText() {
		// Unlike the spoken summaries, the distance here is whole meters written as digits.
		return Text.getText(Text.SAY_SPEEDO_DISTANCE, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE) + " " + (int) getDistanceMeter()
				+ " " + Text.getText(Text.SAY_SPEEDO_METER, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);
	}

}
