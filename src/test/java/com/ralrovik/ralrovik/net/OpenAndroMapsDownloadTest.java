package com.ralrovik.ralrovik.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * Developer mode -> settings page 2 -> map download -> europe/Madeira: the zip comes from the
 * stand-in's downloads (config key map.openAndroMapsUrl) and its .map is unpacked into
 * <dataDir>/map/. DownloadRestartTest shows it offered as a map after the restart.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpenAndroMapsDownloadTest extends StandInCase {

	@Test
	public void downloadsAndUnpacksMap() throws Exception {
		standIn();
		// Map download is reached only in developer mode.
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("developer", "true",
				"map.openAndroMapsUrl", url("/downloads/maps/")).start();
		host.press("Settings");
		View screen = host.activity.getWindow().getDecorView();
		// The second settings page holds the map download button.
		press(screen, "b_right96");
		press(screen, "b_internet96");
		ListView list = latestDialog().findViewById(R.id.open_andro_maps_list_listview);
		tapRow(list, "europe/Madeira");

		File map = new File(host.dataDir, "map/Madeira.map");
		// Unpacking runs in the background for up to 10 s.
		assertTrue(RalroVikHost.waitFor(map::isFile, 10000));
		try (ZipFile zip = new ZipFile("stubs/data/downloads/maps/europe/Madeira.zip")) {
			byte[] expected = zip.getInputStream(zip.getEntry("Madeira.map")).readAllBytes();
			assertArrayEquals(expected, Files.readAllBytes(map.toPath()));
		}
	}
}
