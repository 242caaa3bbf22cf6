/*
 * Starts the app with a fresh temporary data directory and checks that the application exists,
 * uses that directory, shows the main menu and has written config.txt. It then presses each
 * main-menu button in turn and checks the name of the module it opens.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrovik.libator.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The app starts as the manifest declares it, shows the main menu, and each main-menu
 * button opens its module.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsAndOpensEveryModule() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).start();

		assertNotNull(RalroVikApp.getApp());
		assertEquals(host.dataDir.getAbsolutePath(), Configuration.getDataDir());
		assertEquals("Main menu", host.activity.getActualModuleName());
		assertTrue(new File(host.dataDir, "config.txt").isFile());

		// Each pair holds a button text and the expected module name. press goes back to the main
		// menu whenever the button is not in the current module, so the buttons can be pressed one
		// after another.
		String[][] buttons = {{"Map", "Map"}, {"Speedometer", "Speedometer"}, {"Barometer", "Barometer"},
				{"Compass", "Compass"}, {"Satellites", "Satellites"}, {"NMEA", "NMEA"}, {"GPX", "GPX"},
				{"Position finder", "Position finder"}, {"Position sharing", "Position sharing"},
				{"Search", "Search"}, {"Speech", "Speech"}, {"Heart rate", "Heart rate"},
				{"Temperature", "Temperature"}, {"Help", "Help"}, {"Settings", "Settings"}};
		for (String[] b : buttons) {
			host.press(b[0]);
			assertEquals(b[1], host.activity.getActualModuleName());
		}
	}
}
