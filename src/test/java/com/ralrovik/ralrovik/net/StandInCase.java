package com.ralrovik.ralrovik.net;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrovik.libator.widget.AtorImageButton;
import com.ralrovik.ralrovik.RalroVikHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import standin.StandInServer;

/**
 * Test side of the network jobs: the stand-in server on a free port (stopped after each test), a
 * data folder, and what the user's finger does on the app's popup menus, icon buttons and dialogs.
 */
abstract class StandInCase {
	/**
	 * Each test gets its own data folder, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;

	@After
	public void stopStandIn() {
		if (server != null) {
			// A delay of 0 closes the listener at once instead of waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Starts the stand-in on 127.0.0.1 and a free port with its shipped data folder. */
	void standIn() throws IOException {
		// The relative path is resolved against the working directory, so the tests must run where
		// the stubs folder lies.
		standIn(new File("stubs/data"));
	}

	/** Starts the stand-in on 127.0.0.1 and a free port with this data folder. */
	void standIn(File data) throws IOException {
		// Port 0 lets the system pick a free port; url() reads back the one chosen.
		server = StandInServer.start(0, data);
	}

	/** The stand-in's URL for this path. */
	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** POSTs a body the way a phone does and returns the answer. */
	static String post(String url, String body) throws IOException {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setDoOutput(true);
		// setDoOutput(true) makes HttpURLConnection send a POST; getInputStream throws IOException
		// for answers with status 400 or above.
		c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/**
	 * Draws onto a bitmap of the view's size; returns true for use in assertions.
	 */
	static boolean draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return true;
	}

	static PopupWindow latestPopup() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The view showing exactly this text below root. */
	static View text(View root, String text) {
		for (View v : RalroVikHost.views(root)) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no view with text " + text);
	}

	/** Taps the row of the list that shows this text. */
	static void tapRow(android.widget.ListView list, String text) {
		View row = text(list, text);
		// Climbs to the list's direct child, since getPositionForView and performItemClick expect
		// the row itself.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		RalroVikHost.idle();
	}

	/** A finger's tap (the popup menu buttons act on touch events, not on clicks). */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at (1,1), 50 ms apart, fall inside the view's corner and count as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		RalroVikHost.idle();
	}

	/** Clicks the icon button with this icon name below root. */
	static void press(View root, String icon) throws ReflectiveOperationException {
		// iconName is private, so it is read by reflection; only the first button with that name
		// is clicked.
		java.lang.reflect.Field name = AtorImageButton.class.getDeclaredField("iconName");
		name.setAccessible(true);
		for (View v : RalroVikHost.views(root)) {
			if (v instanceof AtorImageButton && icon.equals(name.get(v))) {
				v.performClick();
				RalroVikHost.idle();
				return;
			}
		}
		throw new AssertionError("no button " + icon);
	}

	static View latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : dialog.getWindow().getDecorView();
	}

	/** The text of the information dialog shown last, or null. */
	static String informationText() {
		View root = latestDialog();
		// Dialogs without the information_text view also give null.
		TextView text = root == null ? null : root.findViewById(com.ralrovik.libator.R.id.information_text);
		return text == null ? null : text.getText().toString();
	}
}
