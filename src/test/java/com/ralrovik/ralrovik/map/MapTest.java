package com.ralrovik.ralrovik.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik_lib.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import standin.StandInServer;
import standin.TileHandler;

/**
 * The map module shows tiles of the tile server named in maps.txt, stores them in
 * layer/Local.db, shows them again from there when the server is gone, and the long-press
 * download +1 fills the database.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MapTest {
	static final int Z = 12;
	static final int X = 2200;
	static final int Y = 1343;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsStoresAndPrefetchesTiles() throws Exception {
		// Port 0 takes a free port; the layer URL in maps.txt is built from the port actually
		// bound.
		HttpServer server = StandInServer.start(0, new File("stubs/data"));
		try {
			RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
			host.file("maps.txt", "LAYER: Local | http://127.0.0.1:" + server.getAddress().getPort()
					+ "/tiles/$z/$x/$y.png | 1-18\nMAP: Local | Local\n");
			// centre of tile X/Y at zoom Z
			host.config("map.map", "Local", "map.zoom", "" + Z, "map.centered", "false",
					"map.center.lat", "" + MapCalculator.pixel2lat(256, Y * 256 + 128, Z),
					"map.center.lon", "" + MapCalculator.pixel2lon(256, X * 256 + 128, Z));
			host.start();
			onWifi(host);
			host.press("Map");
			MapView map = host.activity.findViewById(R.id.mapView);
			File db = new File(host.dataDir, "layer/Local.db");

			// fetched from the server, drawn and stored
			assertTrue("tile drawn", RalroVikHost.waitFor(() -> drawn(map, 0, 0, X, Y) && drawn(map, 0, 160, X, Y + 1), 20000));
			assertTrue("tile stored", RalroVikHost.waitFor(() -> stored(db, Z, X, Y) && stored(db, Z, X, Y + 1), 10000));

			// long press, Download > +1: the next zoom level's tiles around the centre land in the database
			longPress(map);
			tap(popupButton("Download >"));
			tap(popupButton(" +1 "));
			// At Z + 1 tile X/Y splits into 2X..2X+1 / 2Y..2Y+1. 2X - 1 and 2Y + 2 show that the
			// prefetch also reaches past these. The downloader has to be idle before the server is
			// stopped.
			assertTrue("prefetched", RalroVikHost.waitFor(() -> stored(db, Z + 1, 2 * X, 2 * Y) && stored(db, Z + 1, 2 * X + 1, 2 * Y + 1)
					&& stored(db, Z + 1, 2 * X - 1, 2 * Y + 2) && !MapImageDownloader.isRunning(), 30000));

			// without the server the next visit of the map shows the tiles from the database
			server.stop(0);
			// Leaving and reopening the module gives a new MapView, so the tiles have to come from
			// the database.
			host.press("Speedometer");
			host.press("Map");
			MapView again = host.activity.findViewById(R.id.mapView);
			assertTrue("tile from database", RalroVikHost.waitFor(() -> drawn(again, 0, 0, X, Y) && drawn(again, 0, 160, X, Y + 1), 10000));
		} finally {
			server.stop(0);
		}
	}

	/** Reports the network as a phone on Wi-Fi does: mobile data not connected. */
	static void onWifi(RalroVikHost host) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Draws the view; true when the pixel dx/dy from the centre (+40 off the cross) shows tile x/y's colour. */
	static boolean drawn(View view, int dx, int dy, int x, int y) {
		Bitmap bitmap = draw(view);
		// The offset of 40 keeps the sample off the centre cross; dx and dy are added on top of
		// it.
		int pixel = bitmap.getPixel(view.getWidth() / 2 + 40 + dx, view.getHeight() / 2 + 40 + dy);
		int rgb = TileHandler.color(Z, x, y);
		// the map composes its tiles in RGB_565
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8) {
				return false;
			}
		}
		return true;
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** True when layer/Local.db holds tile z/x/y with the server's colour. */
	static boolean stored(File db, int z, int x, int y) {
		byte[] png = stored(db, z + "/" + x + "/" + y + ".png");
		Bitmap tile = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
		// TileHandler.color gives RGB without alpha, while getPixel returns an opaque ARGB value.
		return tile != null && tile.getWidth() == 256 && tile.getPixel(10, 10) == (0xFF000000 | TileHandler.color(z, x, y));
	}

	/** The image stored under this identifier in a layer database, null when there is none. */
	static byte[] stored(File db, String identifier) {
		if (!db.isFile()) {
			return null;
		}
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery("SELECT data FROM image WHERE identifier = ?", new String[] {identifier})) {
			// Only the first row is read.
			return c.moveToNext() ? c.getBlob(0) : null;
		}
	}

	/** Holds a finger on the map until the popup menu opens (the map opens it after 1.5 s). */
	static void longPress(MapView map) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, so the finger stays on the map until the popup shows.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		assertTrue("popup", RalroVikHost.waitFor(() -> {
			draw(map);
			return popup() != null;
		}, 5000));
	}

	static PopupWindow popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A popup that was dismissed does not count.
		return p != null && p.isShowing() ? p : null;
	}

	static View popupButton(String text) {
		for (View v : RalroVikHost.views(popup().getContentView())) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no popup button " + text);
	}

	/** A finger's tap on a popup button (the buttons act on touch). */
	static void tap(View button) {
		assertNotNull(button);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The UP comes 50 ms after the DOWN, short enough to act as a tap.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		RalroVikHost.idle();
	}
}
