/*
 * Builds a data directory by unpacking a gzipped POI database and one map entry from a zip in the
 * stubs folder, then starts the app host on it and checks the user interface twice. A search for a
 * street name must list a market from that database. The settings page reached by one right-arrow
 * press must offer the map in its spinner. No network is used: the files are placed directly where
 * a download would leave them.
 */
package com.ralrovik.ralrovik.net;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

/**
 * The restart after the downloads: a data directory holding what PoiDownloadTest and
 * OpenAndroMapsDownloadTest leave there (poi/poi_osm.db, map/Madeira.map). The POI database opens
 * at the start and its POIs are found by the search; the map is offered as R_Madeira.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadRestartTest extends StandInCase {

	@Test
	public void downloadedPoisAndMapShownAfterRestart() throws Exception {
		// Both subfolders are created first because Files.copy does not create parent directories
		// and would throw without them.
		File data = tmp.newFolder("data");
		new File(data, "poi").mkdirs();
		new File(data, "map").mkdirs();
		// Files.copy refuses to overwrite an existing target, so the fresh temporary folder is
		// what lets both copies succeed.
		try (InputStream in = new GZIPInputStream(new FileInputStream("stubs/data/downloads/poi_osm.db.gz"))) {
			Files.copy(in, new File(data, "poi/poi_osm.db").toPath());
		}
		try (ZipFile zip = new ZipFile("stubs/data/downloads/maps/europe/Madeira.zip")) {
			Files.copy(zip.getInputStream(zip.getEntry("Madeira.map")), new File(data, "map/Madeira.map").toPath());
		}
		// start() comes only after both files are in place, because the database must already
		// exist when the app starts.
		RalroVikHost host = new RalroVikHost(data).start();

		host.press("Search");
		View screen = host.activity.getWindow().getDecorView();
		((EditText) screen.findViewById(R.id.search_text)).setText("Lavradores");
		screen.findViewById(R.id.search_do_search).performClick();
		RalroVikHost.idle();
		assertTrue(host.texts().toString(), host.texts().contains("Mercado dos Lavradores"));

		host.press("Settings");
		press(screen, "b_right96");
		// String.valueOf turns each spinner item, whatever its type, into the name compared below,
		// and the assertion message lists every name offered.
		SpinnerAdapter maps = ((android.widget.Spinner) screen.findViewById(R.id.spinner)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < maps.getCount(); i++) {
			names.add(String.valueOf(maps.getItem(i)));
		}
		assertTrue(names.toString(), names.contains("R_Madeira"));
	}
}
