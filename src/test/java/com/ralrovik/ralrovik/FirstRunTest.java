package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.dialog.PreferencesDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * On the first start the quick settings (PreferencesDialog) and the tip of the day
 * (TooltipDialog) show; their toggles change the config, the arrows step the tip, OK ends the
 * first run.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirstRunTest {
	/**
	 * Every test starts from an empty data folder, which is what makes this a first run.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void quickSettingsAndTips() throws Exception {
		// Starting at tip 0 fixes which tip shows first.
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("ralrovik.tooltip.last", "0").start();
		Configuration config = Configuration.getInstance();

		// the tip of the day is on top: tip 0 of 5, the next start begins at tip 1; the arrows
		// step from the tip on screen and wrap around
		Dialog tips = Ui.dialog();
		View tipRoot = Ui.root(tips);
		assertEquals("Tip of the day", Ui.text(tipRoot, "Tip of").getText().toString());
		assertTrue(Ui.text(tipRoot, "Open the main menu").isShown());
		// The counter is already advanced when the dialog shows, so the next start begins one tip
		// later.
		assertEquals(1, config.getIntValue("ralrovik.tooltip.last"));
		Ui.click(Ui.button(tipRoot, "b_right96"));
		assertTrue(Ui.text(tipRoot, "Long-press the map").isShown());
		Ui.click(Ui.button(tipRoot, "b_left96"));
		assertTrue(Ui.text(tipRoot, "Open the main menu").isShown());
		// Going left from tip 0 wraps to the last tip.
		Ui.click(Ui.button(tipRoot, "b_left96"));
		assertTrue(Ui.text(tipRoot, "Tap the info button").isShown());
		Ui.toggle(tipRoot, "Show tips at start");
		assertFalse(config.getBooleanValue("ralrovik.tooltip.show"));
		Ui.click(Ui.button(tipRoot, "b_yes96"));
		// The tip dialog sits above the quick settings, so it has to close before Ui.dialog()
		// returns the settings.
		assertFalse(tips.isShowing());

		// below it the quick settings
		Dialog prefs = Ui.dialog();
		assertTrue(prefs instanceof PreferencesDialog);
		View root = Ui.root(prefs);
		assertEquals("b_on96", Ui.icon(Ui.row(root, "Use internet", com.ralrovik.ralrovik_lib.R.id.button)));
		// Each toggle flips the stored value: internet starts on and speech and GPX start off, so
		// afterwards they are the reverse.
		Ui.toggle(root, "Use internet");
		Ui.toggle(root, "Speech output");
		Ui.toggle(root, "Record GPX track");
		assertFalse(config.getBooleanValue("inet.allowed"));
		assertTrue(config.getBooleanValue("tts.allowed"));
		assertTrue(config.getBooleanValue("gpx.allowed"));
		assertEquals("b_off96", Ui.icon(Ui.row(root, "Use internet", com.ralrovik.ralrovik_lib.R.id.button)));

		// sharing the position asks in a dialog of its own
		Ui.toggle(root, "Share my position");
		assertTrue(config.getBooleanValue("positionSharing.allowed"));
		// The value is stored at once, and a second dialog opens on top to ask about sharing.
		assertNotSame(prefs, Ui.dialog());

		assertTrue(RalroVikApp.isShownFirstTime());
		Ui.click(Ui.button(root, "b_yes96"));
		assertFalse(prefs.isShowing());
		assertFalse(RalroVikApp.isShownFirstTime());
		// At least the tips and the quick settings have been shown.
		assertTrue(ShadowDialog.getShownDialogs().size() >= 2);
	}
}
