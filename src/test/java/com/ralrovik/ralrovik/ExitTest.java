/*
 * Drives the exit path and checks what it leaves behind. GPX logging is on, a simulated fix
 * creates one log file, and config.txt is deleted so that its return proves exit wrote it.
 * Confirming exit runs under NoExit, which records System.exit's status and throws instead of
 * halting the JVM. The test then checks the status, Robolectric's kill record, the finishing
 * activity, the home intent, the config and GPX contents, and which services were stopped.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

/**
 * The main menu's exit asks yes/no; yes writes config.txt and the GPX footer, stops the
 * services, goes home and ends the process (System.exit is turned into an exception here, and
 * Robolectric records killProcess, so the test JVM lives on).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Lets everything but System.exit, which it records. */
	@SuppressWarnings("removal")
	static final class NoExit extends SecurityManager {
		/**
		 * Stays null until checkExit runs, so the status assertion fails if exit is never called.
		 */
		Integer status;

		/**
		 * The empty body grants every other permission, so installing this manager does not break
		 * unrelated operations.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int code) {
			status = code;
			// Throwing after recording ends exit's call before the JVM can halt.
			throw new SecurityException("exit " + code);
		}
	}

	/**
	 * Removal warnings come from setSecurityManager, which is deprecated for removal.
	 */
	@Test
	@SuppressWarnings("removal")
	public void exitStopsEverythingAndEndsProcess() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("gpx.allowed", "true").start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.1);
		fix.setLongitude(11.5);
		fix.setTime(System.currentTimeMillis());
		// The fix reaches the app's location listeners; idle runs the work it posts, after which
		// exactly one GPX log should exist.
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		RalroVikHost.idle();
		File[] logs = new File(host.dataDir, "gpxlogs").listFiles();
		assertEquals(1, logs.length);
		new File(host.dataDir, "config.txt").delete();

		host.press("Exit");
		assertTrue(Ui.text(Ui.root(Ui.dialog()), "Really quit").isShown());
		NoExit noExit = new NoExit();
		// The manager is installed only around the confirming click and removed in finally, so no
		// other test code runs under it.
		System.setSecurityManager(noExit);
		try {
			Ui.click(Ui.button(Ui.root(Ui.dialog()), "b_yes96"));
		} finally {
			System.setSecurityManager(null);
		}

		assertEquals(Integer.valueOf(0), noExit.status);
		// Robolectric records killProcess for our own pid instead of killing the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(host.activity.isFinishing());
		assertTrue(shadowOf(host.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		String config = new String(Files.readAllBytes(new File(host.dataDir, "config.txt").toPath()), "UTF-8");
		// The newlines on both sides make sure this is a whole line of the rewritten file.
		assertTrue(config.contains("\ngps.last.lat = 48.1\n"));
		String gpx = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(gpx, gpx.contains("<trkpt lat=\"48.1\" lon=\"11.5\">"));
		// The closing tag shows the GPX footer was written.
		assertTrue(gpx, gpx.trim().endsWith("</gpx>"));
		Set<String> stopped = new HashSet<>();
		Intent stop;
		// Drains Robolectric's queue of stopped services; it returns null once empty.
		while ((stop = shadowOf(host.app).getNextStoppedService()) != null) {
			stopped.add(stop.getComponent().getShortClassName());
		}
		assertTrue(stopped.toString(), stopped.contains("com.ralrovik.ralrovik.gps.GpsServiceAndroid"));
		assertTrue(stopped.toString(), stopped.contains("com.ralrovik.ralrovik.speech.SpeechService"));
		assertTrue(stopped.toString(), stopped.contains("com.ralrovik.ralrovik.map.MapImageDatabaseServiceAndroid"));
		assertTrue(stopped.toString(), stopped.contains("com.ralrovik.ble.BleSensorsService"));
	}
}
