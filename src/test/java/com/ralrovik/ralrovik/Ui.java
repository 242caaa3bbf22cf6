package com.ralrovik.ralrovik;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrovik.libator.widget.AtorImageButton;
import com.ralrovik.ralrovik_lib.R;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** What a user sees and taps on the screens of the app: dialogs, rows and icon buttons. */
final class Ui {
	/**
	 * Static helpers only; no instances.
	 */
	private Ui() {
	}

	/** The dialog shown last that is still open. */
	static Dialog dialog() {
		// ShadowDialog keeps every dialog ever shown. The last one still showing wins, so a later
		// closed dialog cannot hide an earlier open one. The result is null when none is open.
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				found = d;
			}
		}
		return found;
	}

	static View root(Dialog d) {
		return d.getWindow().getDecorView();
	}

	/** The root views of all windows on screen (activity, dialogs, popups), topmost last. */
	@SuppressWarnings("unchecked")
	static java.util.List<View> windows() {
		try {
			// This reads the private mViews list of WindowManagerGlobal, whose order is the order
			// windows were added. It is copied so windows opening later do not change the returned
			// list.
			Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
			Field views = global.getClass().getDeclaredField("mViews");
			views.setAccessible(true);
			return new java.util.ArrayList<>((java.util.List<View>) views.get(global));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Touches the visible view with exactly this text in the topmost window that has one (popup menus). */
	static void tap(String text) {
		java.util.List<View> roots = windows();
		// The search runs from the topmost window down, so a popup entry wins over the same text
		// beneath it.
		for (int i = roots.size() - 1; i >= 0; i--) {
			for (View v : RalroVikHost.views(roots.get(i))) {
				if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
					long t = android.os.SystemClock.uptimeMillis();
					// A down and an up 50 ms apart at (1, 1) inside the view make a tap. Idling
					// afterwards runs the work the tap queued.
					v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
					v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
					RalroVikHost.idle();
					return;
				}
			}
		}
		throw new AssertionError("nothing to tap: " + text);
	}

	/** Holds a finger on the view until the long-press menu opens (the map draws its timer ring meanwhile). */
	static void longPress(View view, int x, int y) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// The long-press menu is recognised as one window more than this count.
		int windows = windows().size();
		// The view is drawn into this canvas on every poll as the screen would, for at most 5000
		// ms.
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		if (!RalroVikHost.waitFor(() -> {
			view.draw(canvas);
			return windows().size() > windows;
		}, 5000)) {
			throw new AssertionError("no long-press menu");
		}
		// The finger is lifted only after the menu opened. Its up event is stamped 1600 ms after
		// the down.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1600, android.view.MotionEvent.ACTION_UP, x, y, 0));
		RalroVikHost.idle();
	}

	/** Name of the icon an AtorImageButton shows. */
	static String icon(View v) {
		try {
			// This reads the private iconName field of AtorImageButton.
			Field f = AtorImageButton.class.getDeclaredField("iconName");
			f.setAccessible(true);
			return (String) f.get(v);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first visible icon button below root that shows this icon. */
	static View button(View root, String icon) {
		for (View v : RalroVikHost.views(root)) {
			if (v instanceof AtorImageButton && v.isShown() && icon.equals(icon(v))) {
				return v;
			}
		}
		throw new AssertionError("no button " + icon);
	}

	/** The first visible text view below root whose text starts with prefix. */
	static TextView text(View root, String prefix) {
		for (View v : RalroVikHost.views(root)) {
			// Icon buttons are excluded, so their text never matches a prefix.
			if (v instanceof TextView && !(v instanceof AtorImageButton) && v.isShown()
					&& ((TextView) v).getText().toString().startsWith(prefix)) {
				return (TextView) v;
			}
		}
		throw new AssertionError("no text " + prefix);
	}

	/** The view with this id in the settings row (TableRow) titled title. */
	static View row(View root, String title, int id) {
		// The row is the parent of the text "title:". Callers pass the title without the colon.
		View row = text(root, title + ":").getParent() instanceof ViewGroup ? (View) text(root, title + ":").getParent() : null;
		return row.findViewById(id);
	}

	/** Taps the on/off button of the settings row titled title. */
	static void toggle(View root, String title) {
		row(root, title, R.id.button).performClick();
		RalroVikHost.idle();
	}

	/** Draws the view as the screen would (needs @GraphicsMode(NATIVE)) and counts the pixels of this colour. */
	static int pixels(View v, int color) {
		// The view must be laid out: a width or height of 0 makes createBitmap throw.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				// Only exact ARGB matches count; blended edge pixels do not.
				n += b.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	static void click(View v) {
		v.performClick();
		RalroVikHost.idle();
	}
}
