package com.ralrovik.ralrovik.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.view.View;
import android.widget.Spinner;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.gps.Device;
import com.ralrovik.ralrovik.widget.CompassView;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * With "Compass sensor" chosen in the compass spinner, the magnetometer and accelerometer turn the
 * rose, and the active position finder draws its red line toward the destination.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sensorHeadingTurnsRoseAndDestinationLine() throws Exception {
		// The orientation sensor is declared alongside the accelerometer and magnetometer the
		// heading is computed from.
		Device.hardware(new String[] {PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_COMPASS},
				Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION);
		// destination due east, left by an earlier run of the position finder
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"))
				.config("posfinder.active", "true", "posfinder.lat", "49.0", "posfinder.lon", "8.1").start();
		// Same latitude as the destination and 0.1 degree west of it, so the destination is due
		// east.
		Device.fix(49.0, 8.0, 100, 0f);
		host.press("Compass");
		Spinner spinner = host.activity.findViewById(R.id.compassMethod);
		// Index 1 is "Compass sensor", as the assertion after idling checks.
		spinner.setSelection(1);
		// Lets the spinner's selection reach its listener before the sensors report.
		RalroVikHost.idle();
		assertEquals("Compass sensor", spinner.getSelectedItem().toString());

		// phone flat, magnetic north to its left: heading 90 degrees (east)
		Device.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		Device.sense(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f);

		View compass = null;
		// Found by type inside the module view; if there were several, the last one would win.
		for (View v : RalroVikHost.views(host.activity.findViewById(R.id.moduleView))) {
			if (v instanceof CompassView) {
				compass = v;
			}
		}
		Bitmap b = Device.draw(compass);
		int cx = b.getWidth() / 2;
		int cy = b.getHeight() / 2;
		// Example: a 200x300 bitmap gives cx 100, cy 150 and r 90, so each probe sits 45 px from
		// the centre.
		int r = (int) (0.9 * Math.min(cx, cy));
		// the red north stick points left, east (the destination) is up
		assertTrue(red(b, cx - r / 2, cy, 0, 4));
		assertFalse(red(b, cx + r / 2, cy, 0, 4));
		assertFalse(red(b, cx, cy + r / 2, 4, 0));
		// The upward probe scans a band of r/4 on each side, so the destination line only has to
		// cross it somewhere.
		assertTrue(red(b, cx, cy - r / 2, 4, r / 4));
	}

	/** Whether any pixel within dx/dy around x,y is red. */
	private static boolean red(Bitmap b, int x, int y, int dx, int dy) {
		// x - dx through x + dx and y - dy through y + dy must lie inside the bitmap, or getPixel
		// throws.
		for (int i = x - dx; i <= x + dx; i++) {
			for (int j = y - dy; j <= y + dy; j++) {
				int c = b.getPixel(i, j);
				// Accepts strong, antialiased red but not white, orange or grey pixels.
				if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80) {
					return true;
				}
			}
		}
		return false;
	}
}
