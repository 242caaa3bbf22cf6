package com.ralrovik.ble;

import static com.ralrovik.ble.BleSensorsJobTest.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrovik.ble.sensor.BleSensor;
import com.ralrovik.ble.sensor.BleSensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The bytes of each sensor's characteristic, decoded by the sensor BleSensorsService looks up by
 * service UUID, as BleManager hands reads and notifications to it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BleSensorDecodingTest {

	@Test
	public void heartRateIsUint8OrUint16ByFlagBit0() {
		BleSensor<?> sensor = BleSensors.getSensor(uuid("0000180d").toString());
		// Flag 0x00: one unsigned byte, 0xC8 = 200.
		assertEquals(200, changed(sensor, "00002a37", 0x00, 0xC8));
		// Flag bit 0: uint16 little-endian, 0x012C = 300.
		assertEquals(300, changed(sensor, "00002a37", 0x01, 0x2C, 0x01));
		// other flag bits (sensor contact, energy) leave the 8-bit format
		assertEquals(72, changed(sensor, "00002a37", 0x16, 0x48, 0x10, 0x00));
		// body sensor location is no reading
		assertEquals(72, changed(sensor, "00002a38", 0x01, 0x2C, 0x01));
	}

	@Test
	public void temperatureIsAmbientFirstInSigned128ths() {
		BleSensor<?> sensor = BleSensors.getSensor(uuid("f000aa00").toString());
		// object voltage -188 (cancels the sensor offset at 25 C), ambient 3200/128
		float[] t = (float[]) changed(sensor, "f000aa01", 0x44, 0xFF, 0x80, 0x0C);
		// Ambient is exact; the object value comes through the formula, hence the tolerance.
		assertEquals(25.0f, t[0], 0f);
		assertEquals(25.0f, t[1], 0.01f);
		// Ambient 0xFF00 as signed is -256, and -256 / 128 = -2.0.
		assertEquals(-2.0f, ((float[]) changed(sensor, "f000aa01", 0x00, 0x00, 0x00, 0xFF))[0], 0f);
	}

	@Test
	public void pressureNeedsTheCalibrationRead() {
		BleSensor<?> sensor = BleSensors.getSensor(uuid("f000aa40").toString());
		// temperature raw -8192 (signed), pressure raw 49152 (unsigned)
		assertTrue(Double.isNaN((Double) changed(sensor, "f000aa41", 0x00, 0xE0, 0x00, 0xC0)));
		// A read of the data characteristic is not the calibration and is declined.
		assertFalse(sensor.onCharacteristicRead(characteristic("f000aa41", 0x00, 0xE0, 0x00, 0xC0)));
		BluetoothGattCharacteristic calibration = characteristic("f000aa43");
		calibration.setValue(BleSensorsJobTest.CALIBRATION);
		// True once the coefficients are taken.
		assertTrue(sensor.onCharacteristicRead(calibration));
		// s = 32768 - 1024 - 64, o = 4000 * 2^14 + 8192 - 256: Pa = (s * 49152 + o) / 2^14
		assertEquals(99040.484375, (Double) changed(sensor, "f000aa41", 0x00, 0xE0, 0x00, 0xC0), 1e-9);
	}

	private static Object changed(BleSensor<?> sensor, String characteristic, int... bytes) {
		// getData keeps the last decoded value, so a characteristic the sensor ignores leaves it
		// as it was.
		sensor.onCharacteristicChanged(characteristic(characteristic, bytes));
		return sensor.getData();
	}

	private static BluetoothGattCharacteristic characteristic(String head, int... bytes) {
		// Permissions 0: decoding looks only at UUID and value.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(head), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		c.setValue(BleSensorsJobTest.bytes(bytes));
		return c;
	}
}
