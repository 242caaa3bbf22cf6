package com.ralrovik.ralrovik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikFactoryAndroid;
import com.ralrovik.ralrovik.gps.Location;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Rules the ride jobs rest on, on the app's data classes without a running app: the history's
 * fixed interval, the speedometer's averages and pause, and the thinning of the own track by time.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RideRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void configuration() {
		// what RalroVikApp.onCreate and the data directory choice do before any data class is used
		System.setProperty("RalroVikFactory", RalroVikFactoryAndroid.class.getName());
		// Each test gets its own data directory in the temporary folder.
		Configuration.setDataDir(tmp.getRoot().getPath());
	}

	@Test
	public void historyKeepsOneValuePerIntervalOnAFixedGrid() {
		// With 1000 ms intervals, the kept values are 5000→3, 6001→2 and 9500→4. The values at
		// 5500, 6500 and 9600–9800 fall into an interval that already holds one.
		HistoryData h = new HistoryData(1000);
		h.addValue(5000, 3f);
		h.addValue(5500, 9f);
		h.addValue(6001, 2f);
		h.addValue(6500, Float.NaN);
		// after a gap the grid moves on to the new value, so the values just after it stay out
		h.addValue(9500, 4f);
		h.addValue(9600, 5f);
		h.addValue(9700, 6f);
		h.addValue(9800, 7f);
		assertEquals(3, h.size());
		assertEquals(6001, h.getValues().get(1).getTime());
		assertEquals(4f, h.getValues().get(2).getValue(), 0f);
		assertEquals(2f, h.getMinValue(), 0f);
		assertEquals(4f, h.getMaxValue(), 0f);
		// The default interval is 60000 ms, one minute.
		assertEquals(60000, new HistoryData().getIntervallMsec());
	}

	@Test
	public void speedoAveragesOverRidingTimeAndPauses() throws Exception {
		SpeedoData speedo = SpeedoData.getInstance();
		speedo.reset();
		// the first fix starts the ride, the next adds 1001.87 m (0.009 degree north)
		speedo.locationChanged(fix(49.000, 5f));
		speedo.locationChanged(fix(49.009, 8f));
		speedo.pause();
		long ms = speedo.getElapsedTime();
		double km = speedo.getDistanceMeter() / 1000;
		assertEquals(1.00187, km, 1e-5);
		// km/h is km divided by hours, with ms / 3600000 giving the hours.
		assertEquals(km / (ms / 3600000.0), speedo.getAverageSpeedKmH(), 1e-6);
		// sec/km is the elapsed seconds divided by km.
		assertEquals(ms / 1000.0 / km, speedo.getAverageSpeedSecKm(), 1e-9);
		// The maximum 28.8 km/h is the 8 m/s fix × 3.6.
		assertEquals(28.8, speedo.getSpeedKmhMax(), 1e-4);

		// paused: time stands, fixes add no distance
		Thread.sleep(30);
		speedo.locationChanged(fix(49.018, 6f));
		assertEquals(ms, speedo.getElapsedTime());
		assertEquals(1001.87, speedo.getDistanceMeter(), 0.01);
		// resumed: distance from the last fix on, time goes on from the paused total
		speedo.resume();
		speedo.locationChanged(fix(49.027, 6f));
		// 2003.74 = 2 × 1001.87. The stretch 49.009→49.018 ridden while paused does not count;
		// only 49.018→49.027 is added.
		assertEquals(2003.74, speedo.getDistanceMeter(), 0.02);
		assertTrue(speedo.getElapsedTime() >= ms);

		speedo.reset();
		// After a reset with no distance, both averages are 0 rather than a division by zero.
		assertEquals(0, speedo.getAverageSpeedKmH(), 0);
		assertEquals(0, speedo.getAverageSpeedSecKm(), 0);
	}

	@Test
	public void trackIsThinnedByTimeInItsOlderPart() {
		GpsData gps = GpsData.getInstance();
		Track track = gps.getTrack();
		// t0 lies an hour back, so every filled point is older than the current fix.
		long t0 = System.currentTimeMillis() - 3600000;

		// 7 points over 6; the older two thirds keep points at least 0.2 min (12 s) apart
		Configuration.getInstance().setValue("map.track.size", 6);
		// Worked through: 5 and 10 lie less than 12 s after 0 and go. 15, 30, 60 and 61 stay, plus
		// the current fix, making 6.
		fill(track, t0, 0, 5, 10, 15, 30, 60, 61);
		gps.setLastLocation(fix(49.1, 5f));
		assertTimes(track, t0, 0, 15, 30, 60, 61);
		assertEquals(6, track.getTrackSize());

		// nothing to thin: the gap grows to 24 s, the next pass thins more
		fill(track, t0, 0, 20, 40, 60, 80, 100, 120);
		gps.setLastLocation(fix(49.1, 5f));
		assertEquals(8, track.getTrackSize());
		// With 24 s, 20 and 60 fall inside the gap after 0 and 40. 100 and 120 stay although 20 s
		// apart, as the newer part is not thinned.
		gps.setLastLocation(fix(49.1, 5f));
		assertTimes(track, t0, 0, 40, 80, 100, 120);
		assertEquals(7, track.getTrackSize());

		// size 0 keeps only the current point
		Configuration.getInstance().setValue("map.track.size", 0);
		gps.setLastLocation(fix(49.1, 5f));
		assertEquals(1, track.getTrackSize());
		// The one point left is the current fix, not a filled one.
		assertTrue(((TrackTimePosition) track.getFirstTrackPosition()).getTime() >= t0 + 3600000);
	}

	private static void fill(Track track, long t0, int... seconds) {
		track.clear();
		for (int s : seconds) {
			// Each second also moves the point 1e-5 degree north, so no two points share a place.
			track.addTrackPosition(new TrackTimePosition(49 + s * 1e-5, 8.0, t0 + s * 1000L));
		}
	}

	/** The first points of the track were recorded at these seconds after t0. */
	private static void assertTimes(Track track, long t0, int... seconds) {
		for (int i = 0; i < seconds.length; i++) {
			// Only the listed first points are checked; the current fixes after them are not.
			assertEquals(t0 + seconds[i] * 1000L, ((TrackTimePosition) track.getTrack().get(i)).getTime());
		}
	}

	private static Location fix(double lat, float speed) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(8.0);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
