/*
 * Exercises the colour picker's demo screen through the shared Picker helpers, with the host
 * started offline. The "dialog" entry is picked twice, Cancel first, so that a missing preference
 * proves Cancel stored nothing before OK is checked. The "activity" entry goes through
 * pickInActivity, which takes the recorded start intent, builds ColorPickerActivity from it, taps
 * and presses a button, then hands the result back to Main.
 */
package afzkl.development.mColorPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;

import com.ralrovik.ralrovik.RalroVikHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * The picker's demo screen: the entry "dialog" keeps the touched colour in the preferences on OK
 * only, the entry "activity" starts ColorPickerActivity, whose OK result is kept and whose Cancel
 * is not.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dialogAndActivityEntriesKeepThePickedColour() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("inet.allowed", "false");
		host.startApp();
		Main main = Picker.startMain(host);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

		Runnable entry = () -> Picker.clickEntry(main, "dialog");
		// The tap changes the new colour (pick asserts that), yet the negative button must leave
		// no "dialog" key behind.
		Picker.pick(entry, Color.WHITE, 0.5f, 0.25f, true, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs.contains("dialog"));
		// Same tap, now confirmed: pick returns the new-panel colour, and that value must be the
		// one stored.
		int picked = Picker.pick(entry, Color.WHITE, 0.5f, 0.25f, true, DialogInterface.BUTTON_POSITIVE);
		assertEquals(picked, prefs.getInt("dialog", 0));

		assertEquals(Activity.RESULT_CANCELED, pickInActivity(main, R.id.cancel_button));
		assertFalse(prefs.contains("activity"));
		assertEquals(Activity.RESULT_OK, pickInActivity(main, R.id.ok_button));
		int kept = prefs.getInt("activity", 0);
		// With the initial colour black, hue stays 0; the tap at (0.75, 0.5) gives saturation 0.75
		// and value 1 - 0.5 = 0.5.
		assertEquals(Color.HSVToColor(new float[] {0f, 0.75f, 0.5f}), kept);
	}

	/** Taps "activity", touches the started picker and presses a button; the result goes back. */
	private static int pickInActivity(Main main, int button) {
		Picker.clickEntry(main, "activity");
		// Robolectric only records the start, so the activity is built by hand from this same
		// intent.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ColorPickerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(Color.BLACK, started.intent.getIntExtra("color", 0));
		ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, started.intent).setup().get();
		RalroVikHost.idle();
		View root = picker.getWindow().getDecorView();
		Picker.tapSquare(root, 0.75f, 0.5f, false);
		assertNotEquals(Color.BLACK, Picker.newColor(root));
		picker.findViewById(button).performClick();
		assertTrue(picker.isFinishing());
		int code = shadowOf(picker).getResultCode();
		// Delivering the result to Main is what lets the stored preference be checked afterwards.
		shadowOf(main).receiveResult(started.intent, code, shadowOf(picker).getResultIntent());
		return code;
	}
}
