/*
 * Starts the app with an earlier token and secret against a local HTTP server, loads
 * opencaching.de caches onto the map, opens the details of cache OC1A01 and sends a log through
 * the log dialog. The dialog's fields are filled by view type and the first action bar button
 * submits them. The server's geocaches call is then asked for the cache's latest log to check its
 * type, date, comment and user.
 */
package com.ralrovik.ralrovik.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.ralrovik_lib.R;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sending a log: logged in (token and secret in config.txt from an earlier login), the caches load
 * signed; the details of an opencaching.de cache offer "send log", and the log dialog posts
 * "Didn't find it", the date and the comment to logs/submit, which the stand-in records.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpencachingDeSendLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sendsALogForACache() throws Exception {
		HttpServer server = OkapiSteps.standIn();
		try {
			RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
			host.config(OkapiSteps.config(server, "opencaching.de.accessToken", "at-earlier",
					"opencaching.de.accessTokenSecret", "as-earlier")).start();
			host.press("Map");
			OkapiSteps.loadOpencachingDe(host);
			// Caches load asynchronously, so the test polls for up to 10000 ms for the result
			// dialog before tapping a cache marker.
			assertTrue(RalroVikHost.waitFor(() -> OkapiSteps.latestDialogShows("4 caches found"), 10000));

			// OkapiSteps.tap yields the Intent that opens the details of OC1A01, and building the
			// activity from it shows PoiDetailActivity directly.
			PoiDetailActivity details = Robolectric.buildActivity(PoiDetailActivity.class, OkapiSteps.tap(host, "OC1A01")).setup().get();
			View sendLog = OkapiSteps.button(details.getWindow().getDecorView(), "b_edit96");
			assertNotNull("no send log button", sendLog);
			sendLog.performClick();
			RalroVikHost.idle();

			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof OpencachingDeAddLogDialog);
			for (View v : RalroVikHost.views(dialog.getWindow().getDecorView())) {
				// Every Spinner, DatePicker and EditText in the dialog is set. Selection index 1
				// is the type later read back as "Didn't find it", and DatePicker months count
				// from zero, so month 5 comes back as 06 in the stored date.
				if (v instanceof Spinner) {
					((Spinner) v).setSelection(1);
				} else if (v instanceof DatePicker) {
					((DatePicker) v).updateDate(2024, 5, 9);
				} else if (v instanceof EditText) {
					((EditText) v).setText("Searched along the forest edge, no luck.");
				}
			}
			((ViewGroup) dialog.findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
			assertTrue(RalroVikHost.waitFor(() -> OkapiSteps.latestDialogShows("Log entry saved"), 10000));

			// the stand-in shows the received log first in the cache's latest logs, as OKAPI does
			JSONObject log = get(server, "caches/geocaches?consumer_key=k&fields=latest_logs&cache_codes=OC1A01")
					.getJSONObject("OC1A01").getJSONArray("latest_logs").getJSONObject(0);
			assertEquals("Didn't find it", log.getString("type"));
			assertEquals("2024-06-09", log.getString("date"));
			assertEquals("Searched along the forest edge, no luck.", log.getString("comment"));
			// The expected uuid carries the configured access token "at-earlier", which ties the
			// received log to the token the request was made with.
			assertEquals("u-at-earlier", log.getJSONObject("user").getString("uuid"));
		} finally {
			// Stopping with delay 0 inside finally releases the server's port even when an
			// assertion above fails.
			server.stop(0);
		}
	}

	/**
	 * Calls an OKAPI service path on the local server and parses the whole response body as UTF-8
	 * JSON; try-with-resources closes the stream even if parsing throws.
	 */
	private static JSONObject get(HttpServer server, String call) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/okapi/services/" + call).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
