/*
 * Starts the host with developer mode and the fake barometer turned on, opens the Barometer
 * module, and waits up to 30 s for the gauge to draw a reading. It then reads the plot's first
 * point and checks its range.
 */
package com.ralrovik.ralrovik.modules;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.gps.Device;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * In developer mode, without a pressure sensor, sensor.barometer.fake makes up readings near
 * 1013 hPa every 0-3 s; once five fill the filter they show in the gauge and the history plot.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BarometerFakeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fakePressureShowsInGaugeAndPlot() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"))
				.config("developer", "true", "sensor.barometer.fake", "true").start();
		host.press("Barometer");
		View gauge = host.activity.findViewById(R.id.pressureGaugeView);
		// Matches one-decimal values from 1000.0 to 1029.9, such as 1013.2.
		assertTrue(RalroVikHost.waitFor(() -> Device.drawnTexts(gauge).stream().anyMatch(t -> t.matches("10[012]\\d\\.\\d")), 30000));

		XYSeries series = ((XYPlot) host.activity.findViewById(R.id.pressurePlot)).getRegistry().getSeriesList().get(0);
		// By the time the gauge shows a value the plot should follow quickly, so this wait is only
		// 3 s.
		assertTrue(RalroVikHost.waitFor(() -> series.size() > 0, 3000));
		double hPa = series.getY(0).doubleValue();
		// Both bounds are exclusive, so 1000 and 1026 themselves fail.
		assertTrue(hPa > 1000 && hPa < 1026);
	}
}
