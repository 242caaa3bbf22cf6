package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.PoiSelectDialog;
import com.ralrovik.ralrovik.poi.Poi;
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
import java.util.Arrays;
import java.util.List;

/**
 * The POIs of poi.db appear on the map; a tap on one opens its
 * details, a tap on two at one place a selection list; "target" makes a POI the destination; an
 * own POI added by a long press is edited and deleted in its details, and poi.db follows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PoisTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void poisOnMapDetailsAndOwnPoi() throws Exception {
		File data = tmp.newFolder("data");
		RalroVikHost host = new RalroVikHost(data).config("inet.allowed", "false",
				"map.center.lat", "48.13", "map.center.lon", "11.56", "map.zoom", "15");
		host.startApp();
		// SQLite in the test needs the app up; the app opens its POI files on the first map view
		File db = new File(data, "poi/poi.db");
		// CAFE1 sits at the map center. WELL1 and BENCH1 share one position 0.005 degrees west of
		// it.
		PoiRows.write(db, new String[] {"CAFE1", "Cafe", "48.13", "11.56", "restaurant", "Coffee and cake"},
				new String[] {"WELL1", "Well", "48.13", "11.555", "waterbody", "Drinking water"},
				new String[] {"BENCH1", "Bench", "48.13", "11.555", "restarea", "A bench"});
		host.launch();
		host.press("Map");
		View map = host.activity.findViewById(R.id.mapView);
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		List<Poi> pois = MapDataAndroid.getInstance().getPois();
		// Each pass draws the map and runs the looper until the three POIs are in the map's list.
		assertTrue(RalroVikHost.waitFor(() -> {
			map.draw(canvas);
			return pois.size() == 3;
		}, 5000));
		// One more draw with all three POIs in the list, before any tap.
		map.draw(canvas);
		int cx = map.getWidth() / 2;
		int cy = map.getHeight() / 2;

		// one POI under the finger: its details
		tap(map, cx + 10, cy - 10);
		// The tap 10 pixels right of and above the cafe's position still hits it.
		PoiDetailActivity cafe = details(host);
		assertEquals("Cafe", ((EditText) cafe.findViewById(R.id.title)).getText().toString());
		assertEquals("CAFE1", ((TextView) cafe.findViewById(R.id.id)).getText().toString());
		assertEquals("restaurant", ((TextView) cafe.findViewById(R.id.type)).getText().toString());
		// "target" stores the POI's position as posfinder.lat/lon and closes the details.
		Ui.click(Ui.button(cafe.getWindow().getDecorView(), "b_target96"));
		assertTrue(cafe.isFinishing());
		assertEquals(48.13, Configuration.getInstance().getDoubleValue("posfinder.lat"), 1e-9);
		assertEquals(11.56, Configuration.getInstance().getDoubleValue("posfinder.lon"), 1e-9);

		// two POIs at one place: a list to choose from
		int west = cx - (int) Math.round(0.005 / 360 * 256 * (1 << 15));
		tap(map, west + 10, cy - 10);
		ListView list = (ListView) ((PoiSelectDialog) Ui.dialog()).findViewById(R.id.poi_list_listview);
		assertEquals(2, list.getCount());
		String first = ((Poi) list.getItemAtPosition(0)).getName() + "," + ((Poi) list.getItemAtPosition(1)).getName();
		// The order of the two entries is not fixed.
		assertTrue(first, first.equals("Bench,Well") || first.equals("Well,Bench"));
		list.performItemClick(null, 0, 0);
		assertEquals(((Poi) list.getItemAtPosition(0)).getName(), ((EditText) details(host).findViewById(R.id.title)).getText().toString());

		// an own POI from the long-press menu, edited and deleted in its details
		Ui.longPress(map, cx, cy + 60);
		Ui.tap("POI >");
		Ui.tap("Add POI here");
		// Rows come back sorted by identifier. With BENCH1, CAFE1 and WELL1 around it, the new
		// RALROVIK_ row is third.
		List<String> rows = PoiRows.read(db);
		assertEquals(4, rows.size());
		String own = rows.get(2).split(" ")[0];
		assertTrue(own, own.startsWith("RALROVIK_"));
		PoiDetailActivity edit = details(host);
		((EditText) edit.findViewById(R.id.title)).setText("Picnic");
		((EditText) edit.findViewById(R.id.descriptionEdit)).setText("under the oak");
		Ui.click(Ui.button(edit.getWindow().getDecorView(), "b_save96"));
		// Saving writes the new title and description to poi.db at once.
		assertEquals(own + " Picnic under the oak", PoiRows.read(db).get(2));
		Ui.click(Ui.button(edit.getWindow().getDecorView(), "b_trash96"));
		assertTrue(edit.isFinishing());
		// The trash button removes only the own row, leaving the three rows the file started with.
		assertEquals(Arrays.asList("BENCH1 Bench A bench", "CAFE1 Cafe Coffee and cake", "WELL1 Well Drinking water"), PoiRows.read(db));
	}

	/**
	 * Down and up at one point, 50 ms apart, so the map takes it as a tap.
	 */
	private static void tap(View map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		RalroVikHost.idle();
	}

	/** Opens the detail screen the app asked for, as Android does. */
	private static PoiDetailActivity details(RalroVikHost host) {
		// Takes the next intent off the started-activity queue, so each call sees a new one.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), intent.getComponent().getClassName());
		PoiDetailActivity activity = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();
		RalroVikHost.idle();
		return activity;
	}
}
