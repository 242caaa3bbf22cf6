package com.ralrovik.ralrovik.data;

import static org.junit.Assert.assertFalse;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The map's POI list and the configuration take their locks in one order: a configuration change
 * that clears the POIs (e.g. the first read of opencaching.de.allowed by a POI loading thread)
 * while the map asks for its POIs must not lock both threads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PoiListLockTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clearingPoisUnderTheConfigurationLockDoesNotBlockTheMap() throws Exception {
		new RalroVikHost(tmp.newFolder("data")).startApp();
		final Configuration config = Configuration.getInstance();
		Thread map = new Thread(() -> MapDataAndroid.getInstance().getPois());
		Thread loader = new Thread(() -> {
			// The configuration monitor is taken first, as a configuration change does. Only then
			// may the map thread ask for the POIs.
			synchronized (config) {
				map.start();
				try {
					// The 300 ms give the map thread time to be inside getPois before clearPois
					// needs the POI list.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
				MapDataAndroid.getInstance().clearPois();
			}
		});
		loader.start();
		// The joins are bounded so a deadlock ends the test after 5 s instead of hanging. Threads
		// still alive then count as locked.
		loader.join(5000);
		map.join(5000);
		assertFalse("configuration change and map locked each other", loader.isAlive() || map.isAlive());
	}
}
