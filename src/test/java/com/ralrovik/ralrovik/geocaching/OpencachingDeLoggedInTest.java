/*
 * Starts the app with an access token and secret already in the configuration and checks that the
 * loader reports logged in. It then flips the log-out switch on settings page 8, checks that the
 * loader no longer reports logged in, and checks that the saved configuration holds NONE_VALUE as
 * the token.
 */
package com.ralrovik.ralrovik.geocaching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik_lib.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * OpencachingDeLoader.isLoggedIn, which decides signed requests and the "send log" button: a token
 * in config.txt counts, the "Log out (remove token)" switch on settings page 8 writes NONE_VALUE,
 * which does not.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpencachingDeLoggedInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tokenCountsUntilLoggedOut() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
		host.config(OkapiSteps.switches("opencaching.de.accessToken", "at-earlier", "opencaching.de.accessTokenSecret", "as-earlier")).start();
		assertTrue(OpencachingDeLoader.isLoggedIn());

		OkapiSteps.settingsPage(host, 8);
		View logout = null;
		for (View v : RalroVikHost.views(host.activity.findViewById(R.id.moduleView))) {
			// The switch row is found by its label text, and its button is a sibling under the
			// same parent, so the parent's R.id.button is taken. If no label matches, logout stays
			// null and the click below throws a NullPointerException.
			if (v instanceof TextView && "Log out (remove token): ".contentEquals(((TextView) v).getText())) {
				logout = ((View) v.getParent()).findViewById(R.id.button);
			}
		}
		logout.performClick();
		RalroVikHost.idle();

		assertFalse(OpencachingDeLoader.isLoggedIn());
		host.activity.onBackPressed(); // leaving the settings saves config.txt
		RalroVikHost.idle();
		String config = new String(Files.readAllBytes(new File(host.dataDir, "config.txt").toPath()), "UTF-8");
		assertTrue(config, config.contains("opencaching.de.accessToken = NONE_VALUE"));
	}
}
