/*
 * An end-to-end Robolectric test drives the app through its host with the Bluetooth LE feature on
 * and the adapter enabled. It switches the setting on and feeds two devices into the adapter's
 * single LE scan callback. It then reads the select dialog's rows and taps their buttons. For the
 * SensorTag it simulates GATT discovery, a calibration read and notifications by calling the
 * captured GATT callback, and it checks the gauges by drawing each one on a canvas that records
 * black text. Helpers build the services, each data characteristic carrying a client configuration
 * descriptor, and they pad short UUID heads to full UUIDs.
 */
package com.ralrovik.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The user switches "Bluetooth LE sensors" on in the settings, the select
 * dialog lists the scanned SensorTag, its button stores and connects it (a second device that
 * drops out meanwhile does not stop its set-up), and the readings the sensor notifies show on
 * the heart-rate, temperature and barometer gauges and plots.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BleSensorsJobTest {
	/**
	 * The address is the key for the dialog's button map, the value expected in "ble.devices" and
	 * the address passed to notifyConnection.
	 */
	static final String ADDRESS = "B0:B4:48:C0:FF:EE";
	/** Barometer coefficients c1..c8 (uint16 LE, then int16 LE) = 0, 0, 32768, 16384, -16384, 4000, -8, -2. */
	static final byte[] CALIBRATION = {0, 0, 0, 0, 0, (byte) 0x80, 0, 0x40, 0, (byte) 0xC0, (byte) 0xA0, 0x0F, (byte) 0xF8, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF};

	/**
	 * A fresh data folder for each run, so no stored configuration or devices carry over into the
	 * host.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scannedSensorIsChosenAndItsReadingsShow() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
		BluetoothAdapter adapter = bluetoothLe(host.startApp());
		host.launch();
		host.startServices();
		// Wall-clock start of the services, used by the wait before the first tap.
		long started = System.currentTimeMillis();

		host.press("Settings");
		clickRowButton(host, host.app.getString(R.string.DISP_CONFIG_BLUETOOTH_LE) + ": ");
		assertTrue(Configuration.getInstance().getBooleanValue("ble.allowed"));
		BluetoothDevice tag = adapter.getRemoteDevice(ADDRESS);
		shadowOf(tag).setName("SensorTag");
		BluetoothDevice polar = adapter.getRemoteDevice("C4:4B:2B:10:20:30");
		shadowOf(polar).setName("Polar H10 4B2B1");
		// getSingleLeScanCallback needs exactly one registered scan callback; both devices go
		// through it with RSSI -60 and an empty scan record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(tag, -60, new byte[0]);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(polar, -60, new byte[0]);
		// Advancing the main looper by one second runs the posted list updates before the dialog
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// both devices are listed at once, each with its name and its address on one line
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Buttons are keyed by the address text, so each later click reaches the right device's
		// row.
		Map<String, View> buttons = new HashMap<>();
		List<String> rows = new ArrayList<>();
		for (View v : RalroVikHost.views(dialog)) {
			if (v.getId() == R.id.bluetoothle_address && v.isShown()) {
				TextView name = ((View) v.getParent()).findViewById(R.id.bluetoothle_title);
				// The line counts go into the row string so the assertion also checks that the
				// name and the address each fit on one line.
				rows.add(name.getText() + " " + name.getLineCount() + " " + ((TextView) v).getText() + " " + ((TextView) v).getLineCount());
				// The button is looked up from the address view's grandparent, the row view that
				// holds both the texts and the button.
				buttons.put(((TextView) v).getText().toString(), ((View) v.getParent().getParent()).findViewById(R.id.bluetoothle_visibleButton));
			}
		}
		assertEquals(List.of("SensorTag 1 " + ADDRESS + " 1", "Polar H10 4B2B1 1 C4:4B:2B:10:20:30 1"), rows);
		// the service's reconnect of stored devices (none yet) runs 5 s after its start: tap after it
		RalroVikHost.waitFor(() -> System.currentTimeMillis() - started > 6000, 7000);
		buttons.get(ADDRESS).performClick();
		assertEquals(ADDRESS, Configuration.getInstance().getValue("ble.devices"));
		// The tap must have opened a GATT connection to the SensorTag; get(0) takes the first one.
		BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(0);

		BluetoothGattCharacteristic pressure = sensorTag(gatt);
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// while the SensorTag's calibration read is unanswered, a second device connects and drops out
		buttons.get(polar.getAddress()).performClick();
		BluetoothGatt polarGatt = shadowOf(polar).getBluetoothGatts().get(0);
		callback.onConnectionStateChange(polarGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		BluetoothGattCharacteristic calibration = pressure.getService().getCharacteristic(uuid("f000aa43"));
		// The value is set on the characteristic before the read callback fires, because the
		// callback passes only the characteristic object.
		calibration.setValue(CALIBRATION);
		callback.onCharacteristicRead(gatt, calibration, BluetoothGatt.GATT_SUCCESS);
		RalroVikHost.idle();
		BluetoothGattCharacteristic temperature = gatt.getService(uuid("f000aa00")).getCharacteristic(uuid("f000aa01"));
		BluetoothGattCharacteristic heartrate = gatt.getService(uuid("0000180d")).getCharacteristic(uuid("00002a37"));
		for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {pressure, temperature, heartrate}) {
			// Descriptor 2902 is the client characteristic configuration;
			// ENABLE_NOTIFICATION_VALUE on all three shows notifications were switched on after
			// calibration arrived.
			assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(uuid("00002902")).getValue());
		}
		// Five rounds fill each plot series, and the gauges end on the last value; notify idles
		// the looper after each one.
		for (int i = 0; i < 5; i++) {
			notify(callback, gatt, pressure, 0x00, 0xE0, 0x00, 0xC0);
			notify(callback, gatt, temperature, 0x00, 0x00, 0x80, 0x0B);
			notify(callback, gatt, heartrate, 0x00, 72);
		}

		// shown collects every black text the gauge draws, so a one-element list means exactly one
		// value is drawn.
		assertEquals(List.of("72"), shown(host, "Heart rate", R.id.heartrateGaugeView, R.id.heartratePlot));
		assertEquals(List.of("23.00"), shown(host, "Temperature", R.id.temperatureGaugeView, R.id.temperaturePlot));
		assertEquals(List.of("990.4"), shown(host, "Barometer", R.id.pressureGaugeView, R.id.pressurePlot));
	}

	/** The phone reports Bluetooth LE and its adapter is on (the app starts the service on its next start step). */
	static BluetoothAdapter bluetoothLe(Context app) {
		// Without the system feature flag the app would see no Bluetooth LE support.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	private static void clickRowButton(RalroVikHost host, String title) {
		// The first TableRow under the module view whose title matches exactly is used; the
		// caller's title includes the ": " suffix.
		for (View v : RalroVikHost.views(host.activity.findViewById(R.id.moduleView))) {
			if (v instanceof TableRow && title.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) {
				v.findViewById(R.id.button).performClick();
				RalroVikHost.idle();
				return;
			}
		}
		// A renamed or missing row fails loudly here instead of silently clicking nothing.
		throw new IllegalArgumentException("no row: " + title);
	}

	/** The GATT services of a SensorTag that also measures heart rate, found when the app discovers them. */
	private static BluetoothGattCharacteristic sensorTag(BluetoothGatt gatt) {
		// The barometer service has data f000aa41 and config f000aa42, plus a read-only
		// calibration characteristic f000aa43.
		BluetoothGattService barometer = service(gatt, "f000aa40", "f000aa41", "f000aa42");
		BluetoothGattCharacteristic calibration = new BluetoothGattCharacteristic(uuid("f000aa43"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		barometer.addCharacteristic(calibration);
		service(gatt, "f000aa00", "f000aa01", "f000aa02");
		// The heart-rate service 180d has only its data characteristic 2a37, so config is null.
		service(gatt, "0000180d", "00002a37", null);
		// The services are registered before the connection is reported, so the discovery the app
		// starts on connect finds all three; idle runs that work.
		shadowOf(gatt).notifyConnection(ADDRESS);
		RalroVikHost.idle();
		// Only the pressure characteristic is returned; the test reaches the other services
		// through the gatt.
		return barometer.getCharacteristic(uuid("f000aa41"));
	}

	private static BluetoothGattService service(BluetoothGatt gatt, String service, String data, String config) {
		BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic d = new BluetoothGattCharacteristic(uuid(data),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		// Each data characteristic gets a 2902 descriptor so the app has somewhere to write the
		// enable value.
		d.addDescriptor(new BluetoothGattDescriptor(uuid("00002902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(d);
		if (config != null) {
			s.addCharacteristic(new BluetoothGattCharacteristic(uuid(config),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		shadowOf(gatt).addDiscoverableService(s);
		// Allowing notification lets the shadow accept the app's setCharacteristicNotification for
		// this characteristic.
		shadowOf(gatt).allowCharacteristicNotification(d);
		return s;
	}

	static UUID uuid(String head) {
		// Heads starting with "f000" get the suffix -0451-4000-b000-000000000000; others get the
		// Bluetooth base suffix, so uuid("0000180d") gives 0000180d-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(head + (head.startsWith("f000") ? "-0451-4000-b000-000000000000" : "-0000-1000-8000-00805f9b34fb"));
	}

	private static void notify(BluetoothGattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic c, int... bytes) {
		c.setValue(bytes(bytes));
		callback.onCharacteristicChanged(gatt, c);
		RalroVikHost.idle();
	}

	static byte[] bytes(int... bytes) {
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low 8 bits, so 0xE0 (224) is stored as -32.
			value[i] = (byte) bytes[i];
		}
		return value;
	}

	/** Opens the module; returns the value its gauge draws, after checking that its plot has points. */
	private static List<String> shown(RalroVikHost host, String module, int gauge, int plot) {
		host.press(module);
		XYPlot xyPlot = host.activity.findViewById(plot);
		// The plot's first series must hold at least one point; the module name is the failure
		// message.
		assertTrue(module, xyPlot.getRegistry().getSeriesList().get(0).size() > 0);
		View view = host.activity.findViewById(gauge);
		List<String> texts = new ArrayList<>();
		// A 400x300 ARGB bitmap backs the canvas, and overriding drawText records texts instead of
		// rendering them.
		view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// the value is the black text in the grey box; scale labels are white
				if (paint.getColor() == android.graphics.Color.BLACK) {
					texts.add(text);
				}
			}
		});
		return texts;
	}
}
