package com.ralrovik.ralrovik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.positionsharing.PoiFriend;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Position sharing with the stand-in server: a friend's phone has shared its position; the user
 * adds the friend in the module and presses send. The app's own GPS position reaches the server
 * (the friend's phone gets it back), and the friend's position comes back into the friends list
 * and is drawn on the map.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PositionSharingTest extends StandInCase {

	@Test
	public void sendsOwnPositionAndShowsFriend() throws Exception {
		standIn();
		String share = url("/share/api/sendposition.php");
		// Rounded down to the second, so a time kept in whole seconds is not below it.
		long before = System.currentTimeMillis() / 1000 * 1000;
		// the friend's phone
		assertEquals("{\"friends\":[]}", post(share, "{\"self\":{\"id\":\"anna7\",\"lat\":\"32.6612\",\"lon\":\"-16.9243\",\"alt\":\"120.0\",\"speed\":\"3.0\"}}"));

		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config(
				"positionSharing.allowed", "true", "positionSharing.url", share, "positionSharing.id", "me42",
				"map.centered", "false", "map.zoom", "14", "map.center.lat", "32.655", "map.center.lon", "-16.915").start();
		// This position is what the server later hands the friend for me42.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.6505);
		fix.setLongitude(-16.9085);
		fix.setAccuracy(4f);
		fix.setTime(System.currentTimeMillis());
		// Time, elapsed realtime and accuracy are all set, as Android expects of a reported
		// location.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Delivers the fix to the app before the module is used.
		RalroVikHost.idle();

		host.press("Position sharing");
		View screen = host.activity.getWindow().getDecorView();
		press(screen, "b_friends_add96");
		View dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.positionsharing_add_id)).setText("anna7");
		((EditText) dialog.findViewById(R.id.positionsharing_add_name)).setText("Anna");
		// Confirms the add dialog.
		press(dialog, "b_yes96");
		press(screen, "b_send96");

		// The friend just added is the only one. Its position object is polled as the send fills
		// it in.
		PoiFriend anna = PositionsharingFriend.getFriends().get(0).getPosition();
		// Exact comparison is fine, since the value is parsed from the same "32.6612".
		assertTrue(RalroVikHost.waitFor(() -> anna.getLatitude() == 32.6612, 10000));
		assertEquals(-16.9243, anna.getLongitude(), 0);
		assertTrue(anna.getTime() >= before && anna.getTime() <= System.currentTimeMillis());
		// the friends list, opened anew
		host.press("Position sharing");
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("anna7", "Anna")));

		// what the friend's phone now receives about this one
		String answer = post(share, "{\"self\":{\"id\":\"anna7\",\"lat\":\"32.6612\",\"lon\":\"-16.9243\"},\"friends\":[{\"id\":\"me42\"}]}");
		// Ends at the comma, because more fields follow the coordinates.
		assertTrue(answer, answer.contains("{\"id\":\"me42\",\"lat\":\"32.6505\",\"lon\":\"-16.9085\","));

		host.press("Map");
		draw(host.activity.findViewById(R.id.mapView));
		// x >= 0 means Anna was placed on screen when drawn.
		assertTrue("drawn on the map", anna.getDisplayPosition().x >= 0);

		// without a messaging app the SMS button says so
		host.press("Position sharing");
		// With activity checking on, no installed activity matches the SMS intent.
		shadowOf(host.app).checkActivities(true);
		press(host.activity.getWindow().getDecorView(), "b_sms96");
		assertEquals("There are no SMS clients installed.", ShadowToast.getTextOfLatestToast());
	}
}
