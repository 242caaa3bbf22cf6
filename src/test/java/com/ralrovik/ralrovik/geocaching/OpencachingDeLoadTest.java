package com.ralrovik.ralrovik.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Loading: map long-press, POI, "Load opencaching.de caches" opens the config dialog; OK loads the
 * caches around the map centre from the OKAPI stand-in into poi/geocaching.db and onto the map, and
 * a tap on one opens its details. The geocaching.com gate holds in the map menu and on settings page 8.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpencachingDeLoadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsCachesAroundTheMapCentre() throws Exception {
		HttpServer server = OkapiSteps.standIn();
		try {
			RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
			// With useLogin off, OK loads the caches directly and no OAuth dialog opens.
			host.config(OkapiSteps.config(server, "opencaching.de.useLogin", "false")).start();
			host.press("Map");

			List<String> poiMenu = OkapiSteps.loadOpencachingDe(host);
			// The switches allow geocaching.com, yet its load entry must not be in the POI menu.
			assertFalse(poiMenu.toString(), poiMenu.contains("Load geocaching.com caches"));
			// radius 20 km around 49.0|8.0: four available caches; the unavailable one and Berlin stay out
			assertTrue(RalroVikHost.waitFor(() -> OkapiSteps.latestDialogShows("4 caches found"), 10000));
			// A TreeSet sorts the rows, so the order in which they are stored does not affect the
			// assertion.
			TreeSet<String> stored = new TreeSet<>();
			// The database is opened read-only. Try-with-resources closes the cursor before the
			// database.
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(host.dataDir, "poi/geocaching.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
					Cursor c = db.rawQuery("SELECT identifier, name FROM geocache", null)) {
				while (c.moveToNext()) {
					stored.add(c.getString(0) + " " + c.getString(1));
				}
			}
			assertEquals("[OC1A01 Waldrand, OC1A02 Am Altrhein, OC1A03 Aussichtsturm, OC1A04 Alter Bahndamm]", stored.toString());
			TreeSet<String> onMap = new TreeSet<>();
			for (Poi poi : MapDataAndroid.getInstance().getPois()) {
				onMap.add(poi.getIdentifier());
			}
			assertEquals("[OC1A01, OC1A02, OC1A03, OC1A04]", onMap.toString());

			Intent details = OkapiSteps.tap(host, "OC1A01");
			assertEquals(PoiDetailActivity.class.getName(), details.getComponent().getClassName());
			// The tap only records the intent, so the details activity is built from it here.
			PoiDetailActivity activity = Robolectric.buildActivity(PoiDetailActivity.class, details).setup().get();
			List<String> shown = OkapiSteps.texts(activity.getWindow().getDecorView());
			assertTrue(shown.toString(), shown.contains("Waldrand"));

			// settings page 8 shows opencaching.de only
			OkapiSteps.settingsPage(host, 8);
			assertTrue(host.texts().toString(), host.texts().contains("opencaching.de"));
			assertFalse(host.texts().contains("geocaching.com"));
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
