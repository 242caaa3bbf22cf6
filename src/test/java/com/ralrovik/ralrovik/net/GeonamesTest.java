/*
 * Starts the app against a local server whose geonames search URL carries $lat, $lng, $lang and
 * $rows placeholders. The map is fixed at a centre near Funchal at zoom 14, and four rows are
 * asked for. A long press in the middle of the map opens a popup menu, and two touches lead
 * through its POI submenu to the internet load. The test then waits for the dialog reporting the
 * count, reads the stored names back from the POI database in name order, and checks that all four
 * are among the POIs held in memory, with one drawn at a non-negative screen x.
 */
package com.ralrovik.ralrovik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Map long-press -> POI -> load geonames: the places nearest to the map centre come from the
 * stand-in's geonames service, land in <dataDir>/poi/poi.db and on the map, and the information
 * dialog tells how many were found.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GeonamesTest extends StandInCase {

	@Test
	public void longPressLoadsNearbyPlaces() throws Exception {
		standIn();
		// geonames.downloadEntires set to "4" is the count the dialog must report later; the fixed
		// centre and zoom decide which four places are nearest.
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config(
				"geonames.searchUrl", url("/geonames/findNearbyWikipediaJSON?lat=$lat&lng=$lon&lang=$lang&maxRows=$rows"),
				"geonames.downloadEntires", "4", "map.centered", "false", "map.zoom", "14",
				"map.center.lat", "32.65", "map.center.lon", "-16.91").start();
		host.press("Map");
		MapView map = host.activity.findViewById(R.id.mapView);

		// hold a finger on the map until the long-press menu opens
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no ACTION_UP, so the finger stays down and the long press
		// can fire while the test waits.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		// draw always returns true; it sits in the condition so the map is rendered again on every
		// poll while the test waits for the popup.
		assertTrue(RalroVikHost.waitFor(() -> draw(map) && latestPopup() != null, 5000));
		// The submenu entry is labelled with the POI string followed by " >".
		touch(text(latestPopup().getContentView(), host.activity.getString(R.string.DISP_MAP_MENU_POI) + " >"));
		touch(text(latestPopup().getContentView(), host.activity.getString(R.string.DISP_MAP_MENU_GEONAMES_LOAD_INET)));

		// The expected text is the resource's format string filled in with 4.
		String found = String.format(host.activity.getString(R.string.DISP_GEONAMES_FOUND_N_POIS), 4);
		assertTrue(RalroVikHost.waitFor(() -> found.equals(informationText()), 10000));
		// the four places nearest to the centre, by name
		List<String> expected = List.of("Câmara de Lobos", "Funchal", "Monte Palace Tropical Garden", "Sé Cathedral of Funchal");
		List<String> stored = new ArrayList<>();
		// The database is opened read-only, and ORDER BY name makes the list order match the
		// alphabetical expected list whatever the insertion order.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(host.dataDir, "poi/poi.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT name FROM poi ORDER BY name", null)) {
			while (c.moveToNext()) {
				stored.add(c.getString(0));
			}
		}
		assertEquals(expected, stored);
		List<String> onMap = new ArrayList<>();
		// Drawing once more gives each POI a display position before that position is read below.
		draw(map);
		// The loop holds the list's own monitor, so code that changes the list while synchronized
		// on the same object waits until the loop ends.
		synchronized (MapDataAndroid.getInstance().getPois()) {
			for (Poi poi : MapDataAndroid.getInstance().getPois()) {
				onMap.add(poi.getName());
				if (poi.getName().equals("Funchal")) {
					assertTrue("drawn on screen", poi.getDisplayPosition().x >= 0);
				}
			}
		}
		// containsAll is used rather than equals, because the in-memory list may hold more POIs
		// than the four stored.
		assertTrue(onMap.toString(), onMap.containsAll(expected));
	}
}
