/*
 * Gives the Robolectric package manager and NFC adapter NFC support and simulates a GPS fix before
 * the activity starts. It then checks the NDEF records built in onCreate and that foreground
 * dispatch is on for this activity. Finally it delivers a text tag through the activity's own
 * dispatch intent and looks for the tag's text in log.txt.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * On a device with NFC the activity builds its latitude and longitude records, switches on
 * foreground dispatch and reads the text of an NDEF tag handed to it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NfcTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void positionRecordsAndTextTag() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
		host.startApp();
		// The NFC feature, the hardware flag and the fix are set between startApp and launch, so
		// they are in place when onCreate builds the records read by texts.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		fix(host, 48.25, 11.75);
		host.launch();

		assertEquals("[Latitude: 48.25, Longitude: 11.75]", texts(host.activity));
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(host.activity));
		assertSame(host.activity, nfc.getEnabledActivity());

		// a tag arrives through the activity's own dispatch intent
		Intent tag = new Intent(shadowOf(nfc.getIntent()).getSavedIntent()).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		tag.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
		tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {
				new NdefMessage(NdefRecord.createTextRecord("en", "meet at the bridge"))});
		host.controller.newIntent(tag);
		String log = new String(Files.readAllBytes(new File(host.dataDir, "log.txt").toPath()), "UTF-8");
		// The handler writes each message and record index followed by the quoted text to log.txt
		// in the data folder.
		assertTrue(log.contains("NdefMessage[0], NdefRecord[0]:\n\"meet at the bridge\""));
	}

	private static void fix(RalroVikHost host, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// Sends the fix through the shadow LocationManager, then idles so it is handled before the
		// caller continues.
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		RalroVikHost.idle();
	}

	/** The texts of the records that the activity set in onCreate. */
	private static String texts(AbstractRalroVikActivity activity) throws Exception {
		// Reads the private nfcNdefMessage field by reflection.
		Field f = AbstractRalroVikActivity.class.getDeclaredField("nfcNdefMessage");
		f.setAccessible(true);
		StringBuilder sb = new StringBuilder("[");
		for (NdefRecord r : ((NdefMessage) f.get(activity)).getRecords()) {
			byte[] p = r.getPayload();
			// A text record payload starts with a status byte whose low six bits give the language
			// code length. The text follows that code: for "en" the length is 2 and the text
			// starts at byte 3.
			sb.append(sb.length() > 1 ? ", " : "").append(new String(p, 1 + (p[0] & 0x3f), p.length - 1 - (p[0] & 0x3f), "UTF-8"));
		}
		return sb.append("]").toString();
	}
}
