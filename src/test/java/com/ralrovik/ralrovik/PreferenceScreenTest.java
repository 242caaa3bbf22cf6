package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.ralrovik.libator.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The platform's app-preferences entry opens RalroVikSettingsActivity; a changed text, list
 * and check box preference each land in the app's Configuration.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreferenceScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void changedPreferencesReachConfig() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).start();
		// Only this package's handler of the platform's preferences action is resolved.
		Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(host.app.getPackageName());
		ResolveInfo info = host.app.getPackageManager().resolveActivity(intent, 0);
		assertEquals(RalroVikSettingsActivity.class.getName(), info.activityInfo.name);
		RalroVikSettingsActivity settings = Robolectric.buildActivity(RalroVikSettingsActivity.class, intent).setup().get();
		ListView list = settings.getListView();
		Configuration config = Configuration.getInstance();

		// font scale: a text field in a dialog
		tap(list, 0);
		EditTextPreference font = (EditTextPreference) settings.findPreference("ator.fontScale");
		font.getEditText().setText("1.5");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper so the change listener has written Configuration before the check.
		RalroVikHost.idle();
		assertEquals(1.5f, config.getFloatValue("ator.fontScale"), 0.001f);
		assertEquals("1.5", font.getSummary().toString());

		// icon size: a list to choose from, twice (the second time another listener answers)
		for (int choice : new int[] {2, 0}) {
			tap(list, 1);
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			items.performItemClick(null, choice, choice);
			RalroVikHost.idle();
			assertEquals(choice == 2 ? 96 : 48, config.getIntValue("ator.iconSize"));
		}

		// keep display on: a check box inside a category
		tap(list, 3);
		// With true as the default, this passes only if false was stored.
		assertFalse(config.getBooleanValue("ralrovik.screenALwaysOn", true));
	}

	private static void tap(ListView list, int position) {
		// A real row view is passed, so the list treats the call as a click on that preference.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		RalroVikHost.idle();
	}
}
