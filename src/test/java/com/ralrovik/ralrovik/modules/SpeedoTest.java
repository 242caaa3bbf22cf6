package com.ralrovik.ralrovik.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.gps.Device;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * A ride of several fixes shows average and max speed, time and altitudes in the
 * speedometer; pause/play, stop/go and reset act on it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpeedoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RalroVikHost host;

	@Test
	public void rideShowsValuesAndButtonsAct() throws Exception {
		// An altitude filter of size 1 lets each fix's altitude through unchanged, so the
		// altitudes below are exact.
		host = new RalroVikHost(tmp.newFolder("data")).config("speedo.altfilter.size", "1").start();
		host.press("Speedometer");

		// 333.96 m north in three steps of 0.001 degree; the climb compares altitudes at least 10 s
		// apart, so it counts from 100 m to 120 m
		Device.fix(49.000, 8.0, 100, 5f);
		Device.fix(49.001, 8.0, 110, 8f);
		Device.fix(49.002, 8.0, 105, 6f);
		// Puts the last fix more than 10 s after the first, so the climb is measured from 100 m to
		// 120 m.
		Thread.sleep(10100);
		Device.fix(49.003, 8.0, 120, 7f);
		press("b_pause96");
		long ms = SpeedoData.getInstance().getElapsedTime();
		// Average in km/h with a 1% tolerance. Example: 10200 ms gives 0.33396 km / 0.002833 h =
		// 117.87, within ±1.18.
		assertEquals(333.96 / 1000 / (ms / 3600000.0), Double.parseDouble(text(R.id.avgspeedkmh)), 0.01 * 333.96 * 3600 / ms);
		// The highest fix speed, 8 m/s × 3.6 = 28.80 km/h.
		assertEquals("28.80", text(R.id.speedmaxkmh));
		// Elapsed time as mm:ss, e.g. 10200 ms is "00:10".
		assertEquals(String.format("%02d:%02d", ms / 60000, ms / 1000 % 60), text(R.id.time));
		// the altitude offset's default (-45 m) as on the map
		assertEquals("75.0", text(R.id.altitude));
		assertEquals(75.0, GpsData.getInstance().getAltitudeMeter(), 1e-9);
		assertEquals("75.0", text(R.id.altitudeMax));
		// 120 − 45 = 75 for the current and highest altitude; 100 − 45 = 55 for the lowest.
		assertEquals("55.0", text(R.id.altitudeMin));
		assertEquals("20.0/20.0/0.0", text(R.id.altitudeDiff));

		// paused: a fix adds no distance, so the average stays
		String avg = text(R.id.avgspeedkmh);
		Device.fix(49.004, 8.0, 120, 7f);
		// Refreshes the display before the average is compared.
		host.activity.onDataUpdated(false);
		assertEquals(avg, text(R.id.avgspeedkmh));
		press("b_play96");
		Device.fix(49.005, 8.0, 120, 7f);
		// Four steps of about 111.32 m (333.96 + 111.32). The step onto the paused fix at 49.004
		// is missing, but the step from it to 49.005 counts.
		assertEquals(445.28, SpeedoData.getInstance().getDistanceMeter(), 0.5);

		// stop, then go: asked whether to reset, yes starts from zero
		press("b_stop96");
		// Stop swaps itself for the go button.
		assertTrue(button("b_go96"));
		press("b_go96");
		// Go asks whether to reset; "yes" is pressed inside that dialog, not on the activity.
		Device.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "b_yes96");
		assertTrue(button("b_stop96"));
		assertEquals("0.00", text(R.id.avgspeedkmh));
		assertEquals("0.00", text(R.id.speedmaxkmh));

		// reset after confirmation clears the own track too
		Device.fix(49.006, 8.0, 120, 9f);
		press("b_reset96");
		Device.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "b_yes96");
		host.activity.onDataUpdated(false);
		assertEquals(0, GpsData.getInstance().getTrack().getTrackSize());
		assertEquals("0.00", text(R.id.speedmaxkmh));

		// a fix of 2700 km/h widens the gauge's range past 2500; drawing it still ends
		Device.fix(49.007, 8.0, 120, 750f);
		// 750 m/s × 3.6 = 2700 km/h.
		host.activity.onDataUpdated(false);
		View gauge = host.activity.findViewById(R.id.gaugeView);
		// Drawing runs on a daemon thread with a 20 s join: a draw that never ends fails the test
		// instead of hanging the run or keeping the JVM alive.
		Thread draw = new Thread(() -> Device.drawnTexts(gauge));
		draw.setDaemon(true);
		draw.start();
		draw.join(20000);
		assertFalse(draw.isAlive());
	}

	private void press(String icon) {
		Device.press(host.activity.getWindow().getDecorView(), icon);
	}

	private boolean button(String icon) {
		return Device.button(host.activity.getWindow().getDecorView(), icon) != null;
	}

	private String text(int id) {
		View v = host.activity.findViewById(id);
		// The id must belong to a TextView, or the cast throws.
		return ((TextView) v).getText().toString();
	}
}
