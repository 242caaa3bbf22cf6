package com.ralrovik.ralrovik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The start command (README): runs RalroVik in its host, Robolectric, as a user starts it.
 *   mvn -B test -Dtest=StartApp -DdataDir=/path/to/data [-Dpress=Map,Speedometer] [-Dscreenshot=start.png]
 * Prints the module shown and the texts on screen after the start and after each pressed
 * module button, and writes a screenshot of the last screen. Surefire's normal run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Without -DdataDir the data lands in target/ralrovik-data. The path is resolved against
		// the working directory once, so every later use points at the same folder.
		File dataDir = new File(System.getProperty("dataDir", "target/ralrovik-data")).getAbsoluteFile();
		RalroVikHost host = new RalroVikHost(dataDir);
		try {
			host.start();
		} catch (Throwable t) {
			System.out.println("RalroVik cannot start yet: " + t);
			throw t;
		}
		show(host, "start");
		String press = System.getProperty("press", "");
		// An empty -Dpress splits into one empty name, which the trim check skips. Spaces around
		// the commas are allowed.
		for (String name : press.split(",")) {
			if (!name.trim().isEmpty()) {
				host.press(name.trim());
				show(host, "pressed " + name.trim());
			}
		}
		// This is taken after the last press, so the picture shows the final screen.
		File png = new File(System.getProperty("screenshot", "target/ralrovik-screen.png")).getAbsoluteFile();
		host.screenshot(png);
		System.out.println("screenshot: " + png);
	}

	private static void show(RalroVikHost host, String step) {
		System.out.println("== " + step + ": module " + host.activity.getActualModuleName());
		for (String text : host.texts()) {
			// Line breaks are flattened so each on-screen text stays on one output line.
			System.out.println("   " + text.replace('\n', ' '));
		}
	}
}
