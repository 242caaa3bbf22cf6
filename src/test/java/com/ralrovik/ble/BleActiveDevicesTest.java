/*
 * Checks the BLE active-device list stored under "ble.devices". The host starts with two entries
 * separated by " | ", and the second entry carries an extra "|" field. Once the services run,
 * connects counts the GATT connections recorded on each shadow device to show that the reconnects
 * are staggered. The static list methods of BleSensorsService then add and remove entries, and the
 * stored string is compared after each change.
 */
package com.ralrovik.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The active-device list "ble.devices": stored devices are reconnected at the next start, one
 * after the other; devices are added once and removed with their extra fields dropped.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BleActiveDevicesTest {
	/**
	 * A and B are stored at start and C is added later.
	 */
	private static final String A = "AA:BB:CC:00:00:01", B = "AA:BB:CC:00:00:02", C = "AA:BB:CC:00:00:03";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storedDevicesReconnectAndListChanges() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("ble.devices", A + " | " + B + "|Polar H7");
		BluetoothAdapter adapter = BleSensorsJobTest.bluetoothLe(host.startApp());
		host.launch();
		host.startServices();

		// about 5 s after the start the first, 5 s later the second
		assertTrue(RalroVikHost.waitFor(() -> connects(adapter, A) == 1, 8000));
		// At the moment A has connected, B must still have none, so the devices are reconnected in
		// turn, not together.
		assertEquals(0, connects(adapter, B));
		// 8000 ms covers the roughly 5 s gap plus a margin.
		assertTrue(RalroVikHost.waitFor(() -> connects(adapter, B) == 1, 8000));
		assertEquals(2, BleSensorsService.getInstance().getAvailableDevices().size());

		// The lookup matches the lowercase form of an address stored in uppercase.
		assertTrue(BleSensorsService.isDeviceInActiveList(B.toLowerCase()));
		assertFalse(BleSensorsService.isDeviceInActiveList(C));
		BleSensorsService.addDeviceToActiveList(C);
		// The duplicate add changes nothing: C is appended once and B's extra field stays intact.
		BleSensorsService.addDeviceToActiveList(C);
		assertEquals(A + " | " + B + "|Polar H7 | " + C, Configuration.getInstance().getValue("ble.devices"));
		assertEquals(1, connects(adapter, C));

		BleSensorsService.removeDeviceFromActiveList(B);
		// The second removal finds nothing; "A | C" shows that B left together with its extra
		// field.
		BleSensorsService.removeDeviceFromActiveList(B);
		assertEquals(A + " | " + C, Configuration.getInstance().getValue("ble.devices"));
		assertFalse(BleSensorsService.getInstance().getAvailableDevices().contains(adapter.getRemoteDevice(B)));
	}

	/**
	 * Counts the GATT objects recorded for this address's remote device.
	 */
	private static int connects(BluetoothAdapter adapter, String address) {
		return shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().size();
	}
}
