/*
 * Plants a cache GPX file in poi/import before start and stores a second cache straight into the
 * cache database. It then waits in real time for the file to move to import/old, for the toast,
 * for the database row and for both caches to show on the map. Last, it taps the directly stored
 * cache and checks that its details have no edit button and that its internet button starts
 * nothing.
 */
package com.ralrovik.ralrovik.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * A cache GPX file dropped into poi/import is imported 10 s after the start (the importer's
 * own executor, so real time), stored in geocaching.db, put on the map and moved to import/old.
 * The details of a geocaching.com cache left in geocaching.db offer no send log and no coord.info
 * link: the geocaching.com gate holds.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GeocachingFileImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * GPX 1.0 sample with an escaped HTML description and a plain hint; GpxCacheParsingTest reuses
	 * this string, so a change here changes both tests.
	 */
	static final String GPX = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0/1\" version=\"1.0\" creator=\"OKAPI\">\n"
			+ " <wpt lat=\"49.012\" lon=\"8.015\"><name>OC9F01</name><url>http://www.opencaching.example/OC9F01</url><sym>Geocache</sym>\n"
			+ "  <groundspeak:cache id=\"9901\" available=\"True\" archived=\"False\">\n"
			+ "   <groundspeak:name>Brückenpfeiler</groundspeak:name><groundspeak:type>Traditional Cache</groundspeak:type>\n"
			+ "   <groundspeak:container>Small</groundspeak:container><groundspeak:difficulty>1</groundspeak:difficulty><groundspeak:terrain>1.5</groundspeak:terrain>\n"
			+ "   <groundspeak:long_description html=\"True\">&lt;p&gt;Under the bridge.&lt;/p&gt;</groundspeak:long_description>\n"
			+ "   <groundspeak:encoded_hints>pillar</groundspeak:encoded_hints>\n"
			+ "  </groundspeak:cache>\n </wpt>\n</gpx>\n";

	@Test
	public void importsADroppedCacheFile() throws Exception {
		// The file is written before start, so it is already in place when the app comes up.
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).file("poi/import/caches.gpx", GPX);
		host.config(OkapiSteps.switches()).start();
		// a cache the (gated) geocaching.com search stored on an earlier run, at the map centre
		PoiGeoCache earlier = new PoiGeoCache(49.0, 8.0, "Mitte", "GC7ABC");
		// Marking the source decides how the details screen at the end treats this cache.
		earlier.setSource(PoiGeoCache.Source.GEOCACHING_COM);
		GcDatabaseAndroid.getInstance().insertOrUpdatePoi(earlier);
		host.press("Map");

		File old = new File(host.dataDir, "poi/import/old/caches.gpx");
		// The long wait covers the importer's start delay in real time; the file in import/old is
		// the sign that the import has finished.
		assertTrue(RalroVikHost.waitFor(old::isFile, 30000));
		assertFalse(new File(host.dataDir, "poi/import/caches.gpx").exists());
		// The toast names the file's first path in import, not its new place in old.
		String toast = "File imported: " + new File(host.dataDir, "poi/import/caches.gpx").getPath();
		assertTrue(RalroVikHost.waitFor(() -> ShadowToast.showedToast(toast), 5000));
		// The database file is opened read-only on its own, so the check sees what was written to
		// disk.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(host.dataDir, "poi/geocaching.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT name, hint, gcsource FROM geocache WHERE identifier = ?", new String[] {"OC9F01"})) {
			assertTrue(c.moveToNext());
			// The source column holds the enum's ordinal, so reordering PoiGeoCache.Source would
			// change the stored value.
			assertEquals("Brückenpfeiler pillar " + PoiGeoCache.Source.OPENCACHING_DE.ordinal(), c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		}
		// Each poll redraws the map, because drawing places the POIs; both the imported cache and
		// the one stored before must appear.
		assertTrue(RalroVikHost.waitFor(() -> {
			OkapiSteps.draw(OkapiSteps.mapView(host));
			return onMap("OC9F01") && onMap("GC7ABC");
		}, 15000));

		// tap returns the intent the map started, and building the activity from it gives the
		// details screen a user would get.
		PoiDetailActivity details = Robolectric.buildActivity(PoiDetailActivity.class, OkapiSteps.tap(host, "GC7ABC")).setup().get();
		// No b_edit96 button is offered for this cache.
		assertNull(OkapiSteps.button(details.getWindow().getDecorView(), "b_edit96"));
		OkapiSteps.button(details.getWindow().getDecorView(), "b_internet96").performClick();
		// The internet button must start no activity, so the shadow has nothing queued.
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	/**
	 * Linear search by identifier over the POIs now held by the map data.
	 */
	private static boolean onMap(String identifier) {
		for (Poi poi : MapDataAndroid.getInstance().getPois()) {
			if (identifier.equals(poi.getIdentifier())) {
				return true;
			}
		}
		return false;
	}

}
