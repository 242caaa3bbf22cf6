package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.dialog.LatLonEditDialog;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * A destination typed into the position finder's dialog (a malformed entry is reported) or
 * chosen by a long press on the map; the map shows its distance and direction. (A POI's target
 * button is pressed in PoisTest.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DestinationTest {
	/**
	 * Every test gets a fresh data folder, so the config and files from one run never reach the
	 * next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void typedAndPressedDestination() throws Exception {
		// With the internet off, the map is centred at zoom 15 on 48.13 / 11.56; the later
		// distances depend on this centre and zoom.
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("inet.allowed", "false",
				"map.center.lat", "48.13", "map.center.lon", "11.56", "map.zoom", "15").start();
		Configuration config = Configuration.getInstance();
		host.press("Position finder");
		View module = host.activity.findViewById(R.id.moduleView);

		// a malformed latitude is answered with an error message
		type(module, "N ..", "E 11.5");
		// The dialog names the exception instead of taking the malformed latitude.
		assertTrue(Ui.text(Ui.root(Ui.dialog()), "java.lang.NumberFormatException").isShown());
		Ui.dialog().dismiss();

		// both coordinates with seconds in the latitude field
		type(module, "N 47\u00b0 52' 30\" E 12\u00b0 20' 15\"", "");
		assertEquals("47.87500000", ((TextView) module.findViewById(R.id.pos_lat)).getText().toString());
		assertEquals("12.33750000", ((TextView) module.findViewById(R.id.pos_lon)).getText().toString());
		type(module, "E 12\u00b0 20' 15\" N 47\u00b0 52' 30\"", "");
		assertEquals("47.87500000", ((TextView) module.findViewById(R.id.pos_lat)).getText().toString());
		assertEquals("12.33750000", ((TextView) module.findViewById(R.id.pos_lon)).getText().toString());
		// Lower-case letters and d/m/s work as the degree, minute and second marks too.
		type(module, "n 47d 52m 30s e 12d 20m 15s", "");
		assertEquals("47.87500000", ((TextView) module.findViewById(R.id.pos_lat)).getText().toString());
		assertEquals("12.33750000", ((TextView) module.findViewById(R.id.pos_lon)).getText().toString());

		// 8.4/60 = 0.14 and 34.5/60 = 0.575.
		type(module, "N 48\u00b0 08.400'", "E 11\u00b0 34.500'");
		assertEquals("48.14000000", ((TextView) module.findViewById(R.id.pos_lat)).getText().toString());
		assertEquals("11.57500000", ((TextView) module.findViewById(R.id.pos_lon)).getText().toString());
		// Confirming a destination turns the position finder on; each press of pos_active then
		// flips it.
		assertTrue(config.getBooleanValue("posfinder.active"));
		Ui.click(module.findViewById(R.id.pos_active));
		assertEquals("b_off96", Ui.icon(module.findViewById(R.id.pos_active)));
		Ui.click(module.findViewById(R.id.pos_active));
		assertEquals("b_on96", Ui.icon(module.findViewById(R.id.pos_active)));

		// the map: distance next to the centre, a dashed line towards the destination (north-east)
		host.press("Map");
		View map = host.activity.findViewById(R.id.mapView);
		// The destination lies 0.01 degrees north and 0.015 degrees east of the centre, which puts
		// it about 1.6 km away.
		ShadowCanvas.LinePaintHistoryEvent line = draw(map, 1592);
		// Screen y grows downwards, so a smaller stopY means the line points north.
		assertTrue(line.stopX > line.startX && line.stopY < line.startY);

		// long press 100 px above the centre: "Set as destination"
		Ui.longPress(map, map.getWidth() / 2, map.getHeight() / 2 - 100);
		Ui.tap("Set as destination");
		// A point above the centre has a higher latitude, while the longitude stays the centre's.
		assertTrue(config.getDoubleValue("posfinder.lat") > 48.1302);
		assertEquals(11.56, config.getDoubleValue("posfinder.lon"), 0.0001);
		// The expected distance is 100 px times metres per pixel. That is 156543.03 m at zoom 0 on
		// the equator, halved per zoom level and scaled by cos(latitude): 100 * 156543.03 / 32768
		// * 0.667, about 319 m.
		line = draw(map, 100 * 156543.03 / Math.pow(2, 15) * Math.cos(Math.toRadians(48.13)));
		// A destination straight above the centre gives a vertical line, within 1 px.
		assertEquals(line.startX, line.stopX, 1);
		assertTrue(line.stopY < line.startY);
	}

	/** Opens the coordinate dialog from the position finder, types both fields and confirms. */
	private static void type(View module, String lat, String lon) {
		Ui.click(module.findViewById(R.id.edit_lat_lon));
		LatLonEditDialog dialog = (LatLonEditDialog) Ui.dialog();
		((EditText) dialog.findViewById(R.id.edit_lat)).setText(lat);
		((EditText) dialog.findViewById(R.id.edit_lon)).setText(lon);
		// The confirm button is found by its icon name.
		Ui.click(Ui.button(Ui.root(dialog), "b_yes96"));
	}

	/** Draws the map, checks the distance it writes (metres, within 3 %) and returns its dashed line. */
	private static ShadowCanvas.LinePaintHistoryEvent draw(View map, double metres) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		// The text and line history is only available from the legacy canvas shadow, which is why
		// the class runs in LEGACY graphics mode.
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		String distance = null;
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			String text = drawn.getDrawnTextEvent(i).text;
			// The last drawn text made of digits followed by "m" counts as the distance.
			distance = text.matches("\\d+m") ? text : distance;
		}
		assertEquals(metres, Integer.parseInt(distance.replace("m", "")), metres * 0.03);
		for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
			// The first dashed line drawn is taken as the line to the destination.
			if (drawn.getDrawnLine(i).paint.getPathEffect() instanceof DashPathEffect) {
				return drawn.getDrawnLine(i);
			}
		}
		throw new AssertionError("no dashed line");
	}
}
