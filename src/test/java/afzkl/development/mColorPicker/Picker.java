package afzkl.development.mColorPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.widget.ListView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import afzkl.development.mColorPicker.views.ColorPanelView;
import afzkl.development.mColorPicker.views.ColorPickerView;

import com.ralrovik.ralrovik.RalroVikHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a user does with a colour picker: opens it, touches the picker view (MotionEvents
 * dispatched to the laid-out view, in its own coordinates) and presses a dialog button. Panel
 * geometry as ColorPickerView's javadoc states it.
 */
public final class Picker {
	private Picker() {
	}

	/** Starts the demo screen as the system does: its manifest entry resolves the intent. */
	public static Main startMain(RalroVikHost host) throws ClassNotFoundException {
		// An explicit component; resolveActivity then proves the manifest declares it.
		Intent intent = new Intent().setClassName(host.app.getPackageName(), Main.class.getName());
		ResolveInfo info = host.app.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("Main not in the manifest", info);
		// The class named in the manifest is the one built; asSubclass fails if it is not a Main.
		Main main = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Main.class), intent).setup().get();
		RalroVikHost.idle();
		return main;
	}

	/** Taps the entry of the demo screen's list with this key. */
	public static void clickEntry(Main main, String key) {
		ListView list = main.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// List items are Preferences, matched by key.
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				RalroVikHost.idle();
				return;
			}
		}
		// An unknown key fails the test rather than doing nothing.
		fail("no entry " + key);
	}

	/** Does what opens a picker dialog (a click); returns the dialog now showing. */
	public static AlertDialog open(Runnable click) {
		// Remembered so a dialog left from an earlier open is not taken for the new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click.run();
		RalroVikHost.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		assertNotSame("no new dialog", before, d);
		assertTrue(d.isShowing());
		return d;
	}

	public static ColorPickerView view(View root) {
		ColorPickerView v = (ColorPickerView) root.findViewById(R.id.color_picker_view);
		// Touches use view coordinates, so the view needs a real size.
		assertTrue("picker not laid out", v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
		return v;
	}

	/** Colour the new-colour panel shows. */
	public static int newColor(View root) {
		return ((ColorPanelView) root.findViewById(R.id.new_color_panel)).getColor();
	}

	public static int oldColor(View root) {
		return ((ColorPanelView) root.findViewById(R.id.old_color_panel)).getColor();
	}

	public static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with down time equal to event time and no meta state.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled after dispatch and must not be kept.
		e.recycle();
	}

	/** Tap (down, up) at a point given as fractions of the saturation/value square. */
	public static void tapSquare(View root, float fx, float fy, boolean alphaSlider) {
		ColorPickerView v = view(root);
		float[] r = square(v, alphaSlider);
		touch(v, MotionEvent.ACTION_DOWN, r[0] + fx * r[2], r[1] + fy * r[3]);
		touch(v, MotionEvent.ACTION_UP, r[0] + fx * r[2], r[1] + fy * r[3]);
		// Lets posted work run before callers read the panels.
		RalroVikHost.idle();
	}

	/** left, top, width, height of the saturation/value square. */
	public static float[] square(ColorPickerView v, boolean alphaSlider) {
		float d = v.getResources().getDisplayMetrics().density;
		// 40 dp is the 30 dp hue bar plus its 10 dp gap. At mdpi, a 300 px view with no padding
		// gives a 260 px square.
		float w = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight() - 40 * d;
		// 30 dp is the 20 dp alpha slider plus its 10 dp gap.
		float h = v.getHeight() - v.getPaddingTop() - v.getPaddingBottom() - (alphaSlider ? 30 * d : 0);
		return new float[] {v.getPaddingLeft(), v.getPaddingTop(), w, h};
	}

	/**
	 * Opens the picker dialog, which must show the initial colour as old and new colour, taps the
	 * square at (fx, fy), which must change the new colour, and closes it with the button
	 * (DialogInterface.BUTTON_POSITIVE / NEGATIVE); returns the colour picked.
	 */
	public static int pick(Runnable click, int initial, float fx, float fy, boolean alphaSlider, int button) {
		AlertDialog d = open(click);
		View root = d.getWindow().getDecorView();
		assertEquals(initial, oldColor(root));
		assertEquals(initial, newColor(root));
		tapSquare(root, fx, fy, alphaSlider);
		int picked = newColor(root);
		// An unchanged colour could not tell OK from Cancel.
		assertNotEquals(initial, picked);
		d.getButton(button).performClick();
		RalroVikHost.idle();
		// Either button must close the dialog.
		assertFalse(d.isShowing());
		return picked;
	}
}
