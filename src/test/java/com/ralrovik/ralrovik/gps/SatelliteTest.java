package com.ralrovik.ralrovik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.GnssStatus;
import android.view.View;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.widget.SatelliteCountView;
import com.ralrovik.ralrovik.widget.SatelliteMapView;
import com.ralrovik.ralrovik.widget.SatelliteSignalView;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The GNSS status the location manager reports shows in the satellite module: counts
 * (used/all), the sky plot (position by azimuth and elevation, colour by constellation) and the
 * signal bars (height by C/N0).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatelliteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The exact ARGB colour the sky plot and the bars use for GLONASS; pixels are compared for
	 * equality.
	 */
	private static final int GLONASS = 0xFF7777FF;

	@Test
	public void gnssStatusShowsInCountsSkyPlotAndBars() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).start();
		host.press("Satellites");

		// used: GPS 5 east, 45 degrees up, 40 dB-Hz; GLONASS 70 south, 30 degrees up, 25 dB-Hz;
		// GPS 9 west on the horizon, not used
		GnssStatus status = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 25f, 30f, 180f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 20f, 0f, 270f, true, true, false, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f)
				.build();
		shadowOf(Device.locationManager()).simulateGnssStatus(status);
		RalroVikHost.idle();

		View count = find(host, SatelliteCountView.class);
		Device.draw(count);
		// Satellites 70 and 5 are used in the fix and 9 is not, so the count is 2 of 3.
		assertEquals("2/3", ((SatelliteCountView) count).getText().toString());

		Bitmap sky = Device.draw(find(host, SatelliteMapView.class));
		int cx = sky.getWidth() / 2;
		int cy = sky.getHeight() / 2;
		// Plot radius, 7 pixels inside the smaller half-side. A satellite at elevation e sits r *
		// (90 - e) / 90 from the centre: 45 degrees gives r/2 and 30 degrees gives 2r/3. Azimuth
		// 90 is to the right and 180 is down.
		int r = Math.min(cx, cy) - 7;
		assertEquals(Color.YELLOW, sky.getPixel(cx + r / 2, cy));
		assertEquals(GLONASS, sky.getPixel(cx, cy + r * 2 / 3));
		// Satellite 9 is at elevation 0, on the rim and not at r/2, and it is not used, so no
		// yellow is drawn there.
		assertFalse(Color.YELLOW == sky.getPixel(cx - r / 2, cy));

		// bars of the used satellites, GPS before GLONASS, 40 and 25 of 50 dB-Hz high
		Bitmap bars = Device.draw(find(host, SatelliteSignalView.class));
		int half = bars.getWidth() / 2;
		int h = bars.getHeight();
		// The GPS bar is 40/50 = 80% of the height, so mid-height is inside it.
		assertEquals(Color.YELLOW, bars.getPixel(10, h / 2));
		// The GLONASS bar is 25/50 = 50% high, so 8/10 down lies inside it and 4/10 down lies
		// above it.
		assertEquals(GLONASS, bars.getPixel(half + 10, h * 8 / 10));
		assertTrue(GLONASS != bars.getPixel(half + 10, h * 4 / 10));
	}

	/**
	 * Returns the first matching view under the module view, and fails the test when there is
	 * none.
	 */
	private static View find(RalroVikHost host, Class<?> cls) {
		for (View v : RalroVikHost.views(host.activity.findViewById(R.id.moduleView))) {
			if (cls.isInstance(v)) {
				return v;
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}
}
