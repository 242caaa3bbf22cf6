/*
 * Opens settings, moves to page 2, finds the track colour row by its label text and runs the
 * picker on that row's button, first with Cancel and then with OK. Cancel is checked against the
 * stored string, so no parsing is involved. OK is checked as an int, on the row's background, and
 * on the recorded track after the map has drawn.
 */
package com.ralrovik.ralrovik.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import afzkl.development.mColorPicker.Picker;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Settings page 2, track colour row: Cancel keeps map.track.color, OK stores the touched colour,
 * the row shows it and the map draws the recorded track in it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TrackColorPickerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trackColourRowStoresPickedColourForTheMap() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("inet.allowed", "false").start();
		host.press("Settings");
		ViewGroup bar = (ViewGroup) host.activity.findViewById(com.ralrovik.libator.R.id.actionMenuBar);
		// idle() runs the pending main-looper work, so the new page's rows exist before the search
		// below.
		bar.getChildAt(1).performClick(); // b_right96: page 2
		RalroVikHost.idle();
		View row = null;
		// The label is the string resource followed by ": ", and the colour button sits in the
		// same parent as that label; if several labels matched, the last one would win.
		String title = host.activity.getString(R.string.DISP_CONFIG_TRACK_COLOR) + ": ";
		for (View v : RalroVikHost.views(host.activity.findViewById(R.id.moduleView))) {
			if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
				row = ((View) v.getParent()).findViewById(R.id.button);
			}
		}
		assertNotNull("no track colour row", row);
		// The starting colour is read off the button, so the picker opens on the colour the row
		// shows.
		int initial = ((ColorDrawable) row.getBackground()).getColor();
		// Kept as the raw string, so the Cancel check compares exactly what was stored.
		String stored = Configuration.getInstance().getValue("map.track.color");

		Picker.pick(row::performClick, initial, 0.5f, 0.25f, false, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(stored, Configuration.getInstance().getValue("map.track.color"));
		int picked = Picker.pick(row::performClick, initial, 0.5f, 0.25f, false, DialogInterface.BUTTON_POSITIVE);
		// OK must write the picked colour so that it reads back as the int value of
		// map.track.color.
		assertEquals(picked, Configuration.getInstance().getIntValue("map.track.color", 0));
		assertEquals(picked, ((ColorDrawable) row.getBackground()).getColor());

		// The track colour is checked only after a draw, so the map is expected to take it from
		// the setting while drawing.
		host.press("Map");
		MapView map = null;
		for (View v : RalroVikHost.views(host.activity.findViewById(R.id.moduleView))) {
			if (v instanceof MapView) {
				map = (MapView) v;
			}
		}
		assertNotNull(map);
		// The map draws into an ARGB bitmap of its own size; a view with zero width or height
		// would make createBitmap throw.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(picked, GpsData.getInstance().getTrack().getColor());
	}
}
