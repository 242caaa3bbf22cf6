package com.ralrovik.ralrovik.geocaching;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrovik.libator.widget.AtorImageButton;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik_lib.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServer;

/**
 * What the geocaching tests do around the app: the OKAPI stand-in, the config.txt lines that point
 * the app at it, and the user's fingers on the map (long press, popup menu entries, tap on a POI).
 */
final class OkapiSteps {
	static final String CALLBACK = "http://www.app-callback.example/geocaching.php";

	private OkapiSteps() {
	}

	static HttpServer standIn() throws IOException {
		// Port 0 lets the system pick a free port, so tests can run side by side. The relative
		// "stubs/data" path is resolved against the working directory the tests run in.
		return StandInServer.start(0, new File("stubs/data"));
	}

	/** config.txt lines: the opencaching.de URL keys on the stand-in, then {@link #switches}. */
	static String[] config(HttpServer server, String... more) {
		// The real port is only known once the server is bound, so the base URL is built from the
		// address the server reports.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/okapi/services/";
		// List.of is immutable, so it is copied into an ArrayList before the extra lines are
		// appended.
		List<String> list = new ArrayList<>(List.of(
				"opencaching.de.requestTokenUrl", base + "oauth/request_token",
				"opencaching.de.authorizeUrl", base + "oauth/authorize",
				"opencaching.de.accessTokenUrl", base + "oauth/access_token",
				"opencaching.de.searchUrl", base + "caches/search/nearest",
				"opencaching.de.geocachesUrl", base + "caches/geocaches",
				"opencaching.de.waypointLogUrl", base + "logs/submit"));
		list.addAll(List.of(switches(more)));
		// The array alternates key and value, so every "more" argument list must have an even
		// length.
		return list.toArray(new String[0]);
	}

	/**
	 * config.txt lines: tiles off the network, both cache sources on as settings page 8 writes
	 * them, then more.
	 */
	static String[] switches(String... more) {
		// geocaching.com.allowed is on here, so any test that expects no geocaching.com entries
		// shows that the app hides them even when they are allowed.
		List<String> list = new ArrayList<>(List.of("inet.allowed", "false", "opencaching.de.allowed", "true", "geocaching.com.allowed", "true"));
		list.addAll(List.of(more));
		return list.toArray(new String[0]);
	}

	static MapView mapView(RalroVikHost host) {
		return host.activity.findViewById(R.id.mapView);
	}

	/** Draws the map as the screen would, which also places the POI icons. */
	static void draw(MapView map) {
		// Bitmap.createBitmap rejects a width or height of 0, so the map must already be laid out.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		RalroVikHost.idle();
	}

	/** Holds a finger on the map centre until the popup opens, then picks the entries in turn. */
	static List<String> longPress(RalroVikHost host, String... entries) {
		MapView map = mapView(host);
		touch(map, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f);
		// the map times the press with System.currentTimeMillis and opens the popup on a draw
		ShadowSystemClock.advanceBy(Duration.ofMillis(1600));
		// The popup shown before the press is kept so the wait below compares by identity. A popup
		// left over from earlier then does not count as the new one.
		PopupWindow before = popup();
		// Each poll draws the map, because the popup only opens during a draw.
		if (!RalroVikHost.waitFor(() -> {
			draw(map);
			return popup() != before;
		}, 3000)) {
			throw new AssertionError("no popup after a long press");
		}
		// The method returns the clickable texts of the menu in which the last entry was picked.
		// With no entries it returns null.
		List<String> texts = null;
		for (String entry : entries) {
			texts = new ArrayList<>();
			View found = null;
			for (View v : RalroVikHost.views(popup().getContentView())) {
				if (v instanceof TextView && v.isClickable()) {
					texts.add(((TextView) v).getText().toString());
					// The loop does not stop at the first match, so the error below can list every
					// entry that was offered.
					found = entry.contentEquals(((TextView) v).getText()) ? v : found;
				}
			}
			if (found == null) {
				throw new AssertionError("no entry " + entry + " in " + texts);
			}
			// (1, 1) is in the entry's own coordinates, just inside its top-left corner.
			touch(found, MotionEvent.ACTION_DOWN, 1, 1);
			touch(found, MotionEvent.ACTION_UP, 1, 1);
		}
		return texts;
	}

	/** Map long-press, POI, "Load opencaching.de caches", OK in the dialog; returns the POI menu's entries. */
	static List<String> loadOpencachingDe(RalroVikHost host) {
		List<String> poiMenu = longPress(host, "POI >", "Load opencaching.de caches");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof OpencachingDeConfigDialog)) {
			throw new AssertionError("no opencaching.de dialog: " + dialog);
		}
		((ViewGroup) dialog.findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
		return poiMenu;
	}

	/** Settings, then the right arrow until the page (1-based) shows. */
	static void settingsPage(RalroVikHost host, int page) {
		host.press("Settings");
		ViewGroup actions = host.activity.findViewById(com.ralrovik.libator.R.id.actionMenuBar);
		for (int p = 1; p < page; p++) {
			// Child 1 of the action bar is the right arrow. Page 1 needs no clicks.
			actions.getChildAt(1).performClick();
			RalroVikHost.idle();
		}
	}

	/** Whether the dialog shown last has a text view with this text. */
	static boolean latestDialogShows(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The result is false when no dialog has been shown yet.
		return dialog != null && texts(dialog.getWindow().getDecorView()).contains(text);
	}

	static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (View v : RalroVikHost.views(root)) {
			if (v instanceof TextView) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the POI's icon on the map; returns the activity the app started. */
	static Intent tap(RalroVikHost host, String identifier) {
		MapView map = mapView(host);
		draw(map);
		for (Poi poi : MapDataAndroid.getInstance().getPois()) {
			if (identifier.equals(poi.getIdentifier())) {
				// Tapping the centre of the icon: display position plus half the display size.
				float x = poi.getDisplayPosition().x + poi.getDisplaySize().x / 2f;
				float y = poi.getDisplayPosition().y + poi.getDisplaySize().y / 2f;
				// Earlier starts are drained so the next started activity can only come from this
				// tap.
				while (shadowOf(host.activity).getNextStartedActivity() != null) {
					// forget what was started before (the start's SelectConfigDirectoryActivity)
				}
				touch(map, MotionEvent.ACTION_DOWN, x, y);
				touch(map, MotionEvent.ACTION_UP, x, y);
				return shadowOf(host.activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("not on the map: " + identifier);
	}

	/** The action button with this icon below root, or null. */
	static View button(View root, String icon) {
		try {
			// This reads a private field by name. If the field is renamed in AtorImageButton, the
			// lookup fails with IllegalStateException.
			java.lang.reflect.Field f = AtorImageButton.class.getDeclaredField("iconName");
			f.setAccessible(true);
			for (View v : RalroVikHost.views(root)) {
				if (v instanceof AtorImageButton && icon.equals(f.get(v))) {
					return v;
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends one touch event with the same down time and event time. The event is recycled after
	 * dispatch, and queued work runs before returning.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		RalroVikHost.idle();
	}
}
