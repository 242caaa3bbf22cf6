/*
 * Writes POI database files into the data folder and starts one asynchronous map load around 48.0,
 * 11.0. It checks which rows reach MapDataAndroid's POI list and in what order. On the same
 * PoiDatabaseAndroid instance it then runs text searches, an insert followed by an update of the
 * same identifier, and deletes, reading poi.db back with PoiRows after each change.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.ralrovik.poi.PoiGeonames;
import com.ralrovik.ralrovik.poi.PoiSearch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rules of the POI databases: which files are read, the area a map load takes, the type filter
 * and distance order on the map, text search, insert-or-update and delete.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PoiQueriesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void areaSearchInsertDelete() throws Exception {
		File data = tmp.newFolder("data");
		// The map centre 48.0, 11.0 matches the load point, and the restaurant type is hidden on
		// the map.
		RalroVikHost host = new RalroVikHost(data).config("poi.autoload", "false", "map.center.lat", "48.0",
				"map.center.lon", "11.0", "poi.show.restaurant", "false");
		host.startApp();
		File db = new File(data, "poi/poi.db");
		// 0.17 degrees of longitude is inside the load area (131072 pixels at zoom 20), 0.18 is not
		PoiRows.write(db, new String[] {"NEAR", "Near hill", "48.0", "11.01", "mountain", "a hill"},
				new String[] {"EAST", "East hill", "48.0", "11.17", "mountain", "far east"},
				new String[] {"OUT", "Out hill", "48.0", "11.18", "mountain", "too far"},
				new String[] {"FOOD", "Diner", "48.0", "11.0", "restaurant", "food"});
		PoiRows.write(new File(data, "poi/poi_extra.db"), new String[] {"CLOSE", "Close lake", "48.0", "11.005", "waterbody", "Water"});
		// poi_extra.db is read alongside poi.db, but other.db is not. Its lake, described as
		// water, appears neither on the map nor in the search for "wat".
		PoiRows.write(new File(data, "poi/other.db"), new String[] {"OTHER", "Other lake", "48.0", "11.0", "waterbody", "water"});

		PoiDatabaseAndroid pois = PoiDatabaseAndroid.getInstance();
		// EAST at +0.17° lies 0.17/360·256·2^20 ≈ 126761 pixels east at zoom 20, inside 131072.
		// OUT at +0.18° lies ≈ 134218 pixels east, outside.
		pois.loadPoisAsync(48.0, 11.0);
		List<Poi> shown = MapDataAndroid.getInstance().getPois();
		assertTrue(RalroVikHost.waitFor(() -> shown.size() == 3, 5000));
		synchronized (pois) {
			// the load holds this lock until it has read every file
		}
		// nearest first; the restaurant is switched off in the POI filter
		assertEquals("[CLOSE, NEAR, EAST]", ids(shown));

		// The text search ignores case and the load area, so OUT, which is not on the map, is
		// found.
		assertEquals("[NEAR, EAST, OUT]", ids(pois.findPois("HILL")));
		// * matches any text between "east" and "ill", so only "East hill" fits.
		assertEquals("[EAST]", ids(pois.findPois("east*ill")));
		assertEquals("[CLOSE]", ids(pois.findPois("wat")));
		assertEquals("[CLOSE]", ids(PoiSearch.findPois("CLOSE")));

		PoiGeonames own = new PoiGeonames(48.0, 11.02, "Picnic", "RALROVIK_1");
		own.setDescription("lunch");
		assertTrue(pois.insertOrUpdatePoi(own));
		PoiGeonames again = new PoiGeonames(48.0, 11.02, "Picnic place", "ralrovik_1");
		again.setDescription("lunch");
		// The identifier column compares without case, so ralrovik_1 updates the RALROVIK_1 row:
		// the stored identifier keeps its first spelling and the name changes. Both writes go to
		// poi.db.
		assertTrue(pois.insertOrUpdatePoi(again));
		assertEquals(Arrays.asList("EAST East hill far east", "FOOD Diner food", "NEAR Near hill a hill", "OUT Out hill too far",
				"RALROVIK_1 Picnic place lunch"), PoiRows.read(db));

		pois.delete(own);
		Poi nameless = new PoiGeonames(48.0, 11.0, "Diner", "");
		// With an empty identifier, the row at the same place with the same name, FOOD, is
		// removed.
		pois.delete(nameless);
		assertEquals(Arrays.asList("EAST East hill far east", "NEAR Near hill a hill", "OUT Out hill too far"), PoiRows.read(db));
	}

	private static String ids(List<? extends Poi> pois) {
		List<String> ids = new ArrayList<>();
		// Copies the identifiers while holding the list's lock, because the asynchronous load
		// fills the shown list from elsewhere.
		synchronized (pois) {
			for (Poi p : pois) {
				ids.add(p.getIdentifier());
			}
		}
		return ids.toString();
	}
}
