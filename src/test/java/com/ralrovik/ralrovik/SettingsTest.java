/*
 * Opens the settings module from the main menu and changes one row of each kind: several on page 1
 * and the string row on page 5. It also walks the nine pages with the action bar arrows and with
 * swipes. Each change is read back at once from the Configuration instance, and the saved
 * config.txt is checked after the module is left with back.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;

/**
 * The settings module pages 1-9 by arrows and swipe; a boolean, integer, float, spinner and
 * string row each change their key, and config.txt holds them once the module is left.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pagesAndRowsChangeConfig() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).start();
		host.press("Settings");
		View module = host.activity.findViewById(R.id.moduleView);
		View bar = host.activity.findViewById(com.ralrovik.libator.R.id.actionMenuBar);
		Configuration config = Configuration.getInstance();
		assertTrue(Ui.text(module, "Page 1/9").isShown());

		// One tap turns the key to false, and the window's FLAG_KEEP_SCREEN_ON bit must then be
		// clear.
		Ui.toggle(module, "Keep display on");
		assertEquals("false", config.getValue("ralrovik.screenALwaysOn"));
		assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Each plus button is pressed once. The row's value text, and for font scale also the
		// activity's resource configuration, must show the new value.
		Ui.click(Ui.row(module, "GPS update time (s)", R.id.plus));
		assertEquals("1", ((TextView) Ui.row(module, "GPS update time (s)", R.id.value)).getText().toString());
		Ui.click(Ui.row(module, "Font scale", R.id.plus));
		assertEquals("1.1", ((TextView) Ui.row(module, "Font scale", R.id.value)).getText().toString());
		assertEquals(1.1f, host.activity.getResources().getConfiguration().fontScale, 0.001f);
		((Spinner) Ui.row(module, "Units", R.id.spinner)).setSelection(1);
		// Idling lets the spinner's selection reach its listener before the unit key is read.
		RalroVikHost.idle();
		assertEquals(1, config.getIntValue("unit"));

		// Page n's header is at index n - 1; pages 6 and 7 both show POI.
		String[] headers = {"General", "Map", "Speedometer", "Speech output", "Position sharing", "POI", "POI",
				"Geonames (Wikipedia)", "Developer"};
		for (int page = 2; page <= 9; page++) {
			Ui.click(Ui.button(bar, "b_right96"));
			assertTrue(Ui.text(module, "Page " + page + "/9").isShown());
			assertTrue(Ui.text(module, headers[page - 1]).isShown());
		}
		// Paging wraps: right from 9 gives 1 and left from 1 gives 9. A leftward swipe of 400
		// pixels moves forward like the right arrow.
		Ui.click(Ui.button(bar, "b_right96"));
		assertTrue(Ui.text(module, "Page 1/9").isShown());
		Ui.click(Ui.button(bar, "b_left96"));
		assertTrue(Ui.text(module, "Page 9/9").isShown());
		swipe(module, -400);
		assertTrue(Ui.text(module, "Page 1/9").isShown());
		swipe(module, 400);
		assertTrue(Ui.text(module, "Page 9/9").isShown());
		// Four left steps from page 9 reach page 5, which holds the My ID row.
		for (int page = 8; page >= 5; page--) {
			Ui.click(Ui.button(bar, "b_left96"));
		}
		assertTrue(Ui.text(module, "Page 5/9").isShown());
		((EditText) Ui.row(module, "My ID", R.id.text)).setText("rider7");
		assertEquals("rider7", config.getValue("positionSharing.id"));

		host.activity.onBackPressed();
		RalroVikHost.idle();
		String saved = new String(Files.readAllBytes(new File(host.dataDir, "config.txt").toPath()), "UTF-8");
		for (String line : new String[] {"ralrovik.screenALwaysOn = false", "gps.updatetime = 1", "unit = 1",
				"positionSharing.id = rider7", "ralrovik.module = Settings"}) {
			// Each line needs a newline on both sides, so it must be a whole line and not part of
			// a longer key or value. The font scale is checked only from its start.
			assertTrue(line, saved.contains("\n" + line + "\n"));
		}
		assertTrue(saved.contains("\nator.fontScale = 1.1"));
	}

	/** A horizontal fling of dx pixels across the settings page. */
	private static void swipe(View module, int dx) {
		// The fling goes to the module's first child. It starts at x 500 for a leftward fling and
		// 50 for a rightward one, so dx -400 runs 500, 300, 100 and dx 400 runs 50, 250, 450, over
		// 40 ms at y 10.
		View page = ((android.view.ViewGroup) module).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float x = dx < 0 ? 500 : 50;
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 10, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 10, 0));
		RalroVikHost.idle();
	}
}
