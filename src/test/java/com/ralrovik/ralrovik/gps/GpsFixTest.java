/*
 * Starts the app with an altitude offset of -45 m and feeds two GPS fixes through the location
 * manager. It then checks the shared GpsData, the stored last latitude, the track and its points
 * of interest, the speedometer distance, the service's foreground notification and the change
 * broadcast.
 */
package com.ralrovik.ralrovik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.data.TrackTimePosition;
import com.ralrovik.ralrovik.poi.PoiWithType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * GpsServiceAndroid, started by the app, takes fixes from the location manager into GpsData
 * and the own track, saves the last position, broadcasts the change to the activity and shows
 * distance and altitude in its ongoing notification.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpsFixTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fixesReachGpsDataTrackNotificationAndActivity() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("gps.alt.offset", "-45").start();
		GpsServiceAndroid service = host.service(GpsServiceAndroid.class);
		// Broadcasts sent during startup are cleared, so the check at the end finds a change
		// broadcast caused by the two fixes.
		shadowOf(host.app).clearBroadcastIntents();

		Device.fix(49.0, 8.0, 140, 5f);
		// This fix lies 0.011 degrees of latitude north of the first, about 1.22 km, which is past
		// the 1 km distance marker.
		Device.fix(49.011, 8.0, 145, 6f);

		GpsData gps = GpsData.getInstance();
		assertEquals(49.011, gps.getLatitude(), 1e-9);
		assertEquals(8.0, gps.getLongitude(), 1e-9);
		// Speed comes from the last fix: 6 m/s times 3.6 gives 21.6 km/h.
		assertEquals(21.6, gps.getSpeedKmh(), 1e-4);
		// The configured offset is applied to the altitude: 145 m plus -45 m gives 100 m.
		assertEquals(100, gps.getAltitudeMeter(), 1e-4);
		assertEquals(49.011, Configuration.getInstance().getDoubleValue("gps.last.lat", 0), 1e-9);

		Track track = gps.getTrack();
		assertEquals(2, track.getTrackSize());
		assertTrue(track.getLastTrackPosition() instanceof TrackTimePosition);
		// the start and the 1 km marker (1.22 km north)
		assertEquals(2, track.getPois().size());
		assertEquals("start", ((PoiWithType) track.getPois().get(0)).getType());
		assertEquals("distance", ((PoiWithType) track.getPois().get(1)).getType());

		int meters = (int) SpeedoData.getInstance().getDistanceMeter();
		// The distance is accepted within a band around 1.22 km, and the truncated integer is
		// reused to match the notification text exactly.
		assertTrue(meters > 1200 && meters < 1250);
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("Distance: " + meters + " m", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Altitude: 100 m"));

		Intent change = new Intent("com.ralrovik.data.change");
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> change.getAction().equals(i.getAction())));
		// At least one receiver registered for the change action shows that the activity listens
		// for it.
		assertTrue(shadowOf(host.app).getReceiversForIntent(change).size() > 0);
	}
}
