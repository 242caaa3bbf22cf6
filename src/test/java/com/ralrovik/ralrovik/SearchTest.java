/*
 * Starts the app with three POI databases in its data directory and drives the search module with
 * typed queries. It checks the listed rows, that the last query is still shown after leaving and
 * reopening the module, and that tapping a row opens PoiDetailActivity for it. Rows are read from
 * the list's adapter as "title name" strings.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The search module finds POIs and geocaches by typed text and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findAndOpen() throws Exception {
		File data = tmp.newFolder("data");
		// config.txt already holds inet.allowed = false before anything starts, so the value is in
		// place when the app starts.
		RalroVikHost host = new RalroVikHost(data).config("inet.allowed", "false");
		host.startApp();
		// The databases are written after the app is started but before the activity launches,
		// under the data directory that startApp set.
		PoiRows.write(new File(data, "poi/poi.db"), new String[] {"CAFE1", "Cafe", "48.13", "11.56", "restaurant", "Coffee and cake"},
				new String[] {"WELL1", "Well", "48.13", "11.555", "waterbody", "Drinking water"});
		PoiRows.write(new File(data, "poi/poi_osm.db"), new String[] {"OSM7", "Station", "48.14", "11.56", "railwaystation", "Trains to the cafe"});
		PoiRows.writeCaches(new File(data, "poi/geocaching.db"), new String[] {"GC123", "Hidden Oak", "48.12", "11.55", "Traditional Cache", "Behind the CAFE"});
		host.launch();
		host.press("Search");
		View module = host.activity.findViewById(R.id.moduleView);
		EditText text = module.findViewById(R.id.search_text);
		ListView list = module.findViewById(R.id.listview);

		text.setText("cafe");
		Ui.click(module.findViewById(R.id.search_do_search));
		// "cafe" matches CAFE1 by name, and OSM7 and GC123 by description regardless of case, but
		// not WELL1. The assertion also fixes the order: the geocache first, then poi.db, then
		// poi_osm.db.
		assertEquals("[GC123 Hidden Oak, CAFE1 Cafe, OSM7 Station]", rows(list).toString());
		// The * spans any run of characters, so "dr*wat" matches only WELL1's "Drinking water".
		text.setText("dr*wat");
		Ui.click(module.findViewById(R.id.search_do_search));
		assertEquals("[WELL1 Well]", rows(list).toString());
		text.setText("nothing like it");
		Ui.click(module.findViewById(R.id.search_do_search));
		assertEquals(0, list.getCount());

		// the last search comes back with the module
		text.setText("oak");
		Ui.click(module.findViewById(R.id.search_do_search));
		// press goes back to the main menu whenever the button is not in the current module.
		host.press("Map");
		host.press("Search");
		list = host.activity.findViewById(R.id.moduleView).findViewById(R.id.listview);
		assertEquals("[GC123 Hidden Oak]", rows(list).toString());

		list.performItemClick(null, 0, 0);
		// Robolectric only records the started intent, so the detail activity is built from it
		// here.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		PoiDetailActivity details = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();
		assertEquals("Hidden Oak", ((EditText) details.findViewById(R.id.title)).getText().toString());
		assertEquals("GC123", ((TextView) details.findViewById(R.id.id)).getText().toString());
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.poi_list_entry_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.poi_list_entry_poiname)).getText());
		}
		return rows;
	}
}
