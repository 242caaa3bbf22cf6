/*
 * Writes a two-point GPX track into the data directory, lists it in gpx.lastFiles with a colour,
 * starts the app and opens the GPX module. It then runs the file row's colour picker once with
 * Cancel and once with OK. After OK the file, each of its tracks, the saved list entry and the
 * button background must all carry the picked colour.
 */
package com.ralrovik.ralrovik.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import afzkl.development.mColorPicker.Picker;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * GPX module, colour button of a file row (the file loaded at start from gpx.lastFiles): Cancel
 * keeps the file's colour, OK gives it and its tracks on the map the touched colour and saves it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpxColorPickerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileRowColourButtonColoursTheFile() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
		// The path is built from host.dataDir so the same absolute path can go into gpx.lastFiles
		// below.
		File gpx = new File(host.dataDir, "gpx/tour.gpx");
		host.file("gpx/tour.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>T</name>"
				+ "<trkseg><trkpt lat=\"48.1\" lon=\"11.5\"/><trkpt lat=\"48.2\" lon=\"11.6\"/></trkseg></trk></gpx>");
		// The entry holds the path, a flag and the colour; -256 is the starting colour that the
		// Cancel check expects back.
		host.config("inet.allowed", "false", "gpx.lastFiles", gpx.getAbsolutePath() + "|true|-256").start();
		assertEquals(1, GpxFile.getFiles().size());
		GpxFile file = GpxFile.getFiles().get(0);
		// Loading is awaited by polling for up to 10 s, so the GPX module opens only once the file
		// has tracks that can be recoloured.
		assertTrue("not loaded", RalroVikHost.waitFor(() -> file.isLoaded() && !file.getTracks().isEmpty(), 10000));
		host.press("GPX");

		Runnable colourButton = host.activity.findViewById(R.id.colorButton)::performClick;
		Picker.pick(colourButton, -256, 0.75f, 0.5f, false, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(-256, file.getColor());
		int picked = Picker.pick(colourButton, -256, 0.75f, 0.5f, false, DialogInterface.BUTTON_POSITIVE);
		assertEquals(picked, file.getColor());
		// Each track must take the colour too, not only the file object; the wait above makes sure
		// the list is not empty.
		for (Track t : file.getTracks()) {
			assertEquals(picked, t.getColor());
		}
		// Only the end of the entry is checked, since the path in front depends on the temporary
		// folder.
		assertTrue(Configuration.getInstance().getValue("gpx.lastFiles").endsWith("|true|" + picked));
		View button = host.activity.findViewById(R.id.colorButton);
		assertEquals(picked, ((ColorDrawable) button.getBackground()).getColor());
	}
}
