package com.ralrovik.ralrovik.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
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
 * Readings of the phone's pressure sensor show, filtered, in the barometer gauge and in the
 * history plot.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BarometerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pressureShowsInGaugeAndPlot() throws Exception {
		// Declares both the barometer feature and a pressure sensor before the host starts.
		Device.hardware(new String[] {PackageManager.FEATURE_SENSOR_BAROMETER}, Sensor.TYPE_PRESSURE);
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).start();
		host.press("Barometer");

		// five readings fill the filter, which drops the lowest and highest: 1002.0 hPa
		for (float hPa : new float[] {1003.5f, 1000.0f, 1002.0f, 1004.0f, 1000.5f}) {
			// Sorted, the middle three are 1000.5, 1002.0 and 1003.5; their mean is 1002.0 as
			// well.
			Device.sense(Sensor.TYPE_PRESSURE, hPa);
		}
		View gauge = host.activity.findViewById(R.id.pressureGaugeView);
		// The filtered value is polled for up to 3 s instead of read once.
		assertTrue(RalroVikHost.waitFor(() -> Device.drawnTexts(gauge).contains("1002.0"), 3000));
		// the scale starts at the lowest reading
		assertTrue(Device.drawnTexts(gauge).contains("1000"));

		XYPlot plot = host.activity.findViewById(R.id.pressurePlot);
		XYSeries series = plot.getRegistry().getSeriesList().get(0);
		assertTrue(series.size() > 0);
		// The plot holds the filtered 1002.0, not any raw reading; the 1e-4 allows for float
		// rounding.
		assertEquals(1002.0, series.getY(0).doubleValue(), 1e-4);
	}
}
