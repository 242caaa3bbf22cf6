package com.ralrovik.ralrovik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * NMEA sentences from the location manager show in the NMEA module (newest first, held while
 * paused); with "use NMEA" on, position and satellites come from them; with NMEA logging and GPX
 * on, they are written to gpxlogs/*.nmea.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NmeaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] CYCLE = {
			"$GPGSV,3,1,12,10,13,323,20,11,01,028,23,12,16,216,19,15,70,244,27*7C\n",
			"$GPGSV,3,2,12,17,33,098,31,18,25,291,17,19,21,133,27,20,17,224,21*70\n",
			"$GPGSV,3,3,12,24,45,278,21,28,36,052,28,13,50,146,,30,03,085,25*7F\n",
			"$GPGGA,145637.0,4948.905403,N,00830.604534,E,1,08,0.7,102.8,M,48.0,M,,*57\n",
			"$GPVTG,0.0,T,0.5,M,0.0,N,0.0,K,A*26\n",
			"$GPRMC,145637.0,A,4948.905403,N,00830.604534,E,10.0,45.0,290216,0.5,W,A*1F\n",
			"$GPGSA,A,2,10,15,17,18,19,20,24,28,,,,,1.1,0.7,0.8*30\n"};

	@Test
	public void sentencesShowDrivePositionAndAreLogged() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"))
				.config("gps.useNMEA", "true", "gps.logNMEA", "true", "gpx.allowed", "true").start();
		host.press("NMEA");
		for (String s : CYCLE) {
			shadowOf(Device.locationManager()).simulateNmeaMessage(s, System.currentTimeMillis());
		}
		RalroVikHost.idle();

		String[] lines = ((EditText) host.activity.findViewById(R.id.nmea_text)).getText().toString().split("\n");
		// The module lists sentences newest first, so the last one sent (GPGSA) is on top and
		// GPRMC is below it.
		assertEquals(CYCLE[6].trim(), lines[0]);
		assertEquals(CYCLE[5].trim(), lines[1]);

		GpsData gps = GpsData.getInstance();
		// The GGA latitude 4948.905403 is degrees and minutes: 49 + 48.905403 / 60 = 49.815090.
		assertEquals(49.815090, gps.getLatitude(), 1e-6);
		// 00830.604534 E gives 8 + 30.604534 / 60 = 8.510076.
		assertEquals(8.510076, gps.getLongitude(), 1e-6);
		assertEquals(102.8, gps.getAltitudeMeter(), 1e-9);
		assertEquals(102.8 * 3.28083990, gps.getAltitudeFeet(), 1e-6);
		// RMC gives the speed as 10.0 knots, and 10.0 * 1.852 = 18.52 km/h.
		assertEquals(18.52, gps.getSpeedKmh(), 1e-9);
		// 0.7 is the HDOP field of GGA and of GSA.
		assertEquals(0.7, gps.getHorizontalAccuracy(), 1e-6);
		// 12 satellites in view, the one without SNR is not counted as used
		assertEquals(12, gps.getNrSats());
		assertEquals(11, gps.getNrSatsUsed());

		// paused, new sentences are not shown
		Device.press(host.activity.getWindow().getDecorView(), "b_pause96");
		// Sent after the pause, so it must reach the log but not the top line of the display.
		shadowOf(Device.locationManager()).simulateNmeaMessage(CYCLE[0], System.currentTimeMillis());
		RalroVikHost.idle();
		assertEquals(CYCLE[6].trim(), ((EditText) host.activity.findViewById(R.id.nmea_text)).getText().toString().split("\n")[0]);

		// Only files ending in .nmea count, so the log of another format in gpxlogs does not
		// disturb the count.
		File[] logs = new File(host.dataDir, "gpxlogs").listFiles((d, n) -> n.endsWith(".nmea"));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.US_ASCII);
		// the pause holds the display only, the log goes on
		assertEquals(String.join("", CYCLE) + CYCLE[0], log);
	}
}
