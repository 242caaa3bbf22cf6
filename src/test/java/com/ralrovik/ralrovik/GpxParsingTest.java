/*
 * Starts the app with a gpx.lastFiles history that names a missing file, then loads crafted GPX
 * files one by one with new GpxFile. Each load is checked for the tracks, POIs, toast and map
 * contents it yields. load waits for isLoaded and idles, while assertToast polls on its own. The
 * last assertion checks the history as rebuilt from the files open by then.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiWithType;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rules of GPX files: the history in gpx.lastFiles, how tracks, routes and waypoints are read,
 * what is added to them, external entities, and a file that breaks off.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpxParsingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void historyTracksWaypointsAndErrors() throws Exception {
		File data = tmp.newFolder("data");
		String dir = data.getPath() + "/gpx/";
		String one = "<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=\"1\" lon=\"1\"/></trkseg></trk></gpx>";
		// mixed.gpx holds a track point outside any trk, a waypoint whose latitude uses a comma, a
		// track, a route and a trailing waypoint. xxe.gpx declares an external entity for
		// secret.txt. broken.gpx has a non-numeric ele after a complete track.
		RalroVikHost host = new RalroVikHost(data).file("gpx/a.gpx", one).file("gpx/c.gpx", one).file("secret.txt", "TOPSECRET")
				.file("gpx/mixed.gpx", "<?xml version=\"1.0\"?>\n<gpx>\n<trkpt lat=\"1\" lon=\"1\"/>\n"
						+ "<wpt lat=\"48,10\" lon=\"11.50\"><name>Hut</name><sym>Restaurant</sym><ele>520.5</ele><desc>Soup</desc></wpt>\n"
						+ "<trk><name>Ride</name><trkseg><trkpt lat=\"48.10\" lon=\"11.50\"/><trkpt lat=\"48.11\" lon=\"11.51\"/></trkseg></trk>\n"
						+ "<rte><name>Way back</name><rtept lat=\"48.11\" lon=\"11.51\"/><rtept lat=\"48.12\" lon=\"11.50\"/>"
						+ "<rtept lat=\"48.13\" lon=\"11.49\"/></rte>\n"
						+ "<wpt lat=\"48.2\" lon=\"11.6\"><name>Lake</name><type>waterbody</type><sym>Anchor</sym></wpt>\n</gpx>\n")
				.file("gpx/xxe.gpx", "<?xml version=\"1.0\"?>\n<!DOCTYPE gpx [<!ENTITY s SYSTEM \"file://" + data.getPath() + "/secret.txt\">]>\n"
						+ "<gpx><trk><name>x&s;</name><trkseg><trkpt lat=\"1\" lon=\"1\"/></trkseg></trk></gpx>\n")
				.file("gpx/broken.gpx", "<?xml version=\"1.0\"?>\n<gpx><trk><name>Part</name><trkseg><trkpt lat=\"2\" lon=\"2\"/>"
						+ "<trkpt lat=\"2.01\" lon=\"2\"/></trkseg></trk><wpt lat=\"2\" lon=\"2\"><ele>high</ele></wpt></gpx>\n")
				.config("gpx.lastFiles", dir + "a.gpx|false|-65536 | " + dir + "missing.gpx|true|1 | " + dir + "c.gpx")
				.start();

		// history: read up to the first file that is gone, which empties the stored list
		assertEquals(1, GpxFile.getFiles().size());
		assertEquals("a.gpx", GpxFile.getFiles().get(0).getName());
		// The visible flag and the colour come from the history entry of a.gpx.
		assertFalse(GpxFile.getFiles().get(0).isVisible());
		assertEquals(-65536, GpxFile.getFiles().get(0).getColor());
		assertEquals("", Configuration.getInstance().getValue("gpx.lastFiles"));

		// The three tracks are Ride, the route Way back, and a track without points made for the
		// trailing waypoint.
		GpxFile mixed = load(dir + "mixed.gpx");
		assertToast("3 tracks loaded");
		List<Track> tracks = mixed.getTracks();
		assertEquals(3, tracks.size());
		Track ride = tracks.get(0);
		assertEquals("Ride", ride.getName());
		// Ride has only its own two points, so the track point outside any trk is not counted.
		assertEquals(2, ride.getTrackSize());
		assertEquals(3, tracks.get(1).getTrackSize());
		assertEquals("Way back", tracks.get(1).getName());
		assertEquals(0, tracks.get(2).getTrackSize());
		assertTrue(MapDataAndroid.getInstance().getTracks().containsAll(tracks));
		// a waypoint before the first track goes with it; the start, finish and a km marker are added
		PoiWithTypeDescription hut = (PoiWithTypeDescription) ride.getPois().get(0);
		assertEquals("Hut", hut.getName());
		// The latitude written as 48,10 is read as 48.10. The type comes from sym because this
		// waypoint has no type element.
		assertEquals(48.10, hut.getLatitude(), 1e-9);
		assertEquals("Restaurant", hut.getType());
		assertEquals("Soup", hut.getDescription());
		assertEquals(520.5, hut.getElevation(), 1e-3);
		String types = types(ride.getPois());
		assertTrue(types, types.startsWith("[Restaurant, start, finish, distance"));
		// The added start marker is named "Track: 1" and carries the file name as its description.
		assertEquals("Track: 1", ride.getPois().get(1).getName());
		assertEquals("mixed.gpx", ((PoiWithTypeDescription) ride.getPois().get(1)).getDescription());
		// a waypoint after the last track makes a track of its own; type wins over symbol
		assertEquals("waterbody", ((PoiWithType) tracks.get(2).getPois().get(0)).getType());

		GpxFile xxe = load(dir + "xxe.gpx");
		// The external entity is not expanded, so the content of secret.txt never reaches the
		// track name.
		assertFalse(xxe.getTracks().get(0).getName().contains("TOPSECRET"));

		GpxFile broken = load(dir + "broken.gpx");
		assertToast("Error loading GPX-File");
		// The track read before the bad ele stays in the file, but none of it is put on the map.
		assertEquals(1, broken.getTracks().size());
		assertFalse(MapDataAndroid.getInstance().getTracks().contains(broken.getTracks().get(0)));

		// The history holds the files open now. a.gpx keeps its stored flags, c.gpx (dropped at
		// start) is absent, and every file loaded here is stored visible with -256, the broken one
		// included.
		assertEquals(dir + "a.gpx|false|-65536 | " + dir + "mixed.gpx|true|-256 | " + dir + "xxe.gpx|true|-256 | "
				+ dir + "broken.gpx|true|-256", Configuration.getInstance().getValue("gpx.lastFiles"));
	}

	/** The loader's toast is posted from its thread, possibly after the file counts as loaded. */
	private static void assertToast(String text) {
		assertTrue(text, RalroVikHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	private static GpxFile load(String path) {
		// The constructor starts the load. The wait polls isLoaded, and idle lets posted work
		// finish before tracks are inspected.
		GpxFile file = new GpxFile(path, true);
		assertTrue(RalroVikHost.waitFor(file::isLoaded, 5000));
		RalroVikHost.idle();
		return file;
	}

	/**
	 * Casts each POI to PoiWithType, so every POI in the list must be one.
	 */
	private static String types(List<Poi> pois) {
		List<String> types = new ArrayList<>();
		for (Poi p : pois) {
			types.add(((PoiWithType) p).getType());
		}
		return types.toString();
	}
}
