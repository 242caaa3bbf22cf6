/*
 * Runs the app through RalroVikHost with three GPX files in a temporary data folder: one restored
 * from the gpx.lastFiles history, one opened by a VIEW intent and one picked in the module's
 * FileSelectionDialog. Each button's effect is checked on shared state: GpxFile.getFiles(),
 * MapDataAndroid's tracks and centre, pixels drawn on the map view, toasts and the saved
 * config.txt. The steps build on each other, since the file picked in the chooser becomes row 2,
 * which later steps colour, centre, hide and remove.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.filechooser.Option;
import com.ralrovik.libator.widget.FileSelectionDialog;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * GPX files load through the GPX module's file chooser, through a file VIEW intent and from
 * the history in config.txt; their tracks and waypoints reach the map and the list, and the row
 * buttons show/hide, open the colour picker, centre the map and remove the file.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpxFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes one waypoint 0.005° north of the start, then one track of three points, each 0.002°
	 * further north and 0.01° further east. For 48.135, 11.55 the waypoint lies near 48.14 and the
	 * last point near 48.139, 11.57.
	 */
	static String gpx(String name, double lat, double lon) {
		return "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\">\n"
				+ "<wpt lat=\"" + (lat + 0.005) + "\" lon=\"" + lon + "\"><name>Hut</name><type>restaurant</type></wpt>\n"
				+ "<trk><name>" + name + "</name><trkseg>\n"
				+ "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\"/>\n"
				+ "<trkpt lat=\"" + (lat + 0.002) + "\" lon=\"" + (lon + 0.01) + "\"/>\n"
				+ "<trkpt lat=\"" + (lat + 0.004) + "\" lon=\"" + (lon + 0.02) + "\"/>\n"
				+ "</trkseg></trk>\n</gpx>\n";
	}

	@Test
	public void loadShowAndManageGpxFiles() throws Exception {
		File data = tmp.newFolder("data");
		String old = new File(data, "gpx/old.gpx").getPath();
		// The history holds only old.gpx, hidden and green. shared.gpx arrives by intent and
		// tour.gpx by the chooser.
		RalroVikHost host = new RalroVikHost(data).file("gpx/old.gpx", gpx("Old", 47.0, 11.0))
				.file("gpx/tour.gpx", gpx("Tour", 48.135, 11.55)).file("in/shared.gpx", gpx("Shared", 50.0, 8.0))
				.config("gpx.lastFiles", old + "|false|" + Color.GREEN, "inet.allowed", "false");
		host.startApp();
		// a file manager opens a .gpx file with RalroVik
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(data, "in/shared.gpx")), "application/gpx+xml");
		// Resolves the file Uri and GPX MIME type to the activity declared for them. Setting its
		// class name on the intent makes launch start that activity.
		android.content.pm.ActivityInfo handler = host.app.getPackageManager().resolveActivity(view, 0).activityInfo;
		view.setClassName(handler.packageName, handler.name);
		host.launch(view);
		// Waits for two files: old.gpx from the history at index 0 and shared.gpx at index 1. The
		// wait polls because loading finishes later.
		assertTrue(RalroVikHost.waitFor(() -> GpxFile.getFiles().size() == 2 && GpxFile.getFiles().get(1).isLoaded(), 5000));

		host.press("GPX");
		ListView list = host.activity.findViewById(R.id.listview);
		assertEquals("old.gpx", text(list, 0, R.id.title));
		// old.gpx keeps the hidden flag and the green colour from its history entry.
		assertEquals("b_no96", Ui.icon(row(list, 0).findViewById(R.id.visibleButton)));
		assertEquals(Color.GREEN, ((ColorDrawable) row(list, 0).findViewById(R.id.colorButton).getBackground()).getColor());
		assertEquals("shared.gpx", text(list, 1, R.id.title));

		// the file chooser of the GPX module: the picked file loads once
		int toasts = ShadowToast.shownToastCount();
		Ui.click(Ui.button(host.activity.findViewById(com.ralrovik.libator.R.id.actionMenuBar), "b_load96"));
		FileSelectionDialog chooser = (FileSelectionDialog) Ui.dialog();
		ListView files = (ListView) RalroVikHost.views(Ui.root(chooser)).stream().filter(v -> v instanceof ListView).findFirst().get();
		// Clicks only the option named tour.gpx. This closes the chooser and appends the file as
		// the third row, with its full path as filename.
		for (int i = 0; i < files.getCount(); i++) {
			if ("tour.gpx".equals(((Option) files.getItemAtPosition(i)).getName())) {
				files.performItemClick(null, i, i);
			}
		}
		RalroVikHost.idle();
		assertFalse(chooser.isShowing());
		assertEquals("tour.gpx", text(list, 2, R.id.title));
		assertEquals(new File(data, "gpx/tour.gpx").getPath(), text(list, 2, R.id.filename));
		assertTrue(RalroVikHost.waitFor(() -> GpxFile.getFiles().get(2).isLoaded(), 5000));
		RalroVikHost.idle();
		// Exactly one toast more than before, and exactly one Tour track on the map, show that the
		// picked file loaded a single time.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("1 tracks loaded", ShadowToast.getTextOfLatestToast());
		assertEquals(1, MapDataAndroid.getInstance().getTracks().stream().filter(t -> "Tour".equals(t.getName())).count());
		Track tour = GpxFile.getFiles().get(2).getTracks().get(0);
		assertEquals("Tour", tour.getName());
		assertEquals(3, tour.getTrackSize());
		assertTrue(MapDataAndroid.getInstance().getTracks().contains(tour));
		// The waypoint written before the track is attached to it and comes first among its POIs.
		// If the assert fails, its message lists every POI name.
		StringBuilder pois = new StringBuilder();
		for (Poi p : tour.getPois()) {
			pois.append(p.getName()).append(';');
		}
		assertTrue(pois.toString(), pois.toString().startsWith("Hut;"));

		// the chooser goes up to the filesystem root and stays there
		Ui.click(Ui.button(host.activity.findViewById(com.ralrovik.libator.R.id.actionMenuBar), "b_load96"));
		chooser = (FileSelectionDialog) Ui.dialog();
		files = (ListView) RalroVikHost.views(Ui.root(chooser)).stream().filter(v -> v instanceof ListView).findFirst().get();
		// Position 1 is clicked 20 times. Afterwards its option's path is "/" and the chooser is
		// still open, so clicking it at the root neither closes the dialog nor picks a file.
		for (int i = 0; i < 20; i++) {
			files.performItemClick(null, 1, 1);
		}
		assertTrue(chooser.isShowing());
		assertEquals("/", ((Option) files.getItemAtPosition(1)).getPath());
		chooser.dismiss();

		// colour: the picker opens
		Dialog before = Ui.dialog();
		// The colour button opens a dialog of its own, found by comparing the top dialog before
		// and after the click.
		Ui.click(row(list, 2).findViewById(R.id.colorButton));
		assertNotSame(before, Ui.dialog());
		Ui.dialog().dismiss();

		// centre: the map shows the picked file's track in its colour
		Ui.click(row(list, 2).findViewById(R.id.centerButton));
		// Centring switches to the Map module and puts the centre on the tour's first point,
		// 48.135. With native graphics the drawn map holds more than 20 pixels in Color.YELLOW.
		assertEquals("Map", host.activity.getActualModuleName());
		assertEquals(48.135, MapDataAndroid.getInstance().getCenterPosition().getLatitude(), 1e-6);
		View map = host.activity.findViewById(R.id.mapView);
		assertTrue(Ui.pixels(map, Color.YELLOW) > 20);

		// visible off: none of the track stays on the map
		host.press("GPX");
		// Hiding switches the row icon to b_no96, and no yellow pixel stays on the map.
		Ui.click(row(list, 2).findViewById(R.id.visibleButton));
		assertEquals("b_no96", Ui.icon(row(list, 2).findViewById(R.id.visibleButton)));
		host.press("Map");
		assertEquals(0, Ui.pixels(map, Color.YELLOW));

		// remove: the tour leaves the list and the history
		host.press("GPX");
		Ui.click(row(list, 2).findViewById(R.id.trashButton));
		assertEquals(2, list.getAdapter().getCount());
		String lastFiles = Configuration.getInstance().getValue("gpx.lastFiles");
		// Entries are path|visible|colour joined by " | " in list order. The removed tour is gone,
		// and shared.gpx is stored visible in Color.YELLOW.
		assertEquals(old + "|false|" + Color.GREEN + " | " + new File(data, "in/shared.gpx").getPath() + "|true|" + Color.YELLOW, lastFiles);
		String saved = new String(Files.readAllBytes(new File(data, "config.txt").toPath()), "UTF-8");
		// The same value is written to config.txt as a "key = value" line.
		assertTrue(saved.contains("gpx.lastFiles = " + lastFiles + "\n"));
	}

	/**
	 * Asks the adapter for a new row view with nothing to recycle. Each call therefore reflects
	 * the adapter's current state, even when the ListView has not laid out its children.
	 */
	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(position, null, list);
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}
}
