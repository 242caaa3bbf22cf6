/*
 * Opens settings, moves right from page 1 to page 6, opens the POI download list and taps the OSM
 * entry, whose label comes from the app's own text table. It then waits for the restart request in
 * the information dialog. Finally it checks the unpacked database: the file is present, no .tmp
 * file is left, and table poi holds four rows.
 */
package com.ralrovik.ralrovik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.ralrovik.libator.Text;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * Settings page 6 -> POI download -> OSM POIs: the gzipped database comes from the stand-in's
 * downloads (config key poi.downloadUrl), is unpacked to <dataDir>/poi/poi_osm.db and the app
 * asks for a restart. DownloadRestartTest shows it opened after the restart.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PoiDownloadTest extends StandInCase {

	@Test
	public void downloadsAndUnpacksPoiDatabase() throws Exception {
		standIn();
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("poi.downloadUrl", url("/downloads/")).start();
		host.press("Settings");
		View screen = host.activity.getWindow().getDecorView();
		// Five presses, for pages 1 to 5, move from the first settings page to page 6.
		for (int page = 1; page < 6; page++) {
			press(screen, "b_right96");
		}
		press(screen, "b_internet96");
		ListView list = latestDialog().findViewById(R.id.poi_download_list_listview);
		tapRow(list, com.ralrovik.ralrovik.config.Text.getText(com.ralrovik.ralrovik.config.Text.DISP_POI_DOWNLOAD_OSMPOI));

		String restart = Text.getText(Text.LIBATOR_PLEASE_RESTART);
		// The download does not finish within the tap, so the dialog text is polled for up to
		// 10000 ms.
		assertTrue(RalroVikHost.waitFor(() -> restart.equals(informationText()), 10000));
		File db = new File(host.dataDir, "poi/poi_osm.db");
		assertTrue(db.isFile());
		assertFalse(new File(host.dataDir, "poi/poi_osm.db.tmp").exists());
		// queryNumEntries counts the rows of table poi; 4 is the number the served database must
		// yield.
		try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(4, android.database.DatabaseUtils.queryNumEntries(sql, "poi"));
		}
	}
}
