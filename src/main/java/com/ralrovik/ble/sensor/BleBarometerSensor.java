package com.ralrovik.ble.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrovik.ble.ble.BleServiceAction;
import com.ralrovik.libator.Logger;

/**
 * TI SensorTag (CC2541) barometer service (T5400). Data: temperature raw (int16 LE), pressure raw
 * (uint16 LE). Config: 2 makes the calibration characteristic readable (c1..c4 uint16 LE,
 * c5..c8 int16 LE), 1 on, 0 off. The reading is the pressure in Pa by TI's formula; NaN until
 * the calibration has been read.
 */
public class BleBarometerSensor extends BleSensor<Double> {
    private static final String CLASS_NAME = BleBarometerSensor.class.getName();

    private static final String CONFIG_UUID = "f000aa42-0451-4000-b000-000000000000";
    private static final String CALIBRATION_UUID = "f000aa43-0451-4000-b000-000000000000";

    /**
     * Null until the calibration is read; parse returns NaN until then.
     */
    private int[] c = null;

    public BleBarometerSensor() {
        super("f000aa40-0451-4000-b000-000000000000", "f000aa41-0451-4000-b000-000000000000", CONFIG_UUID);
    }

    /**
     * Reads the calibration before switching on.
     */
    @Override
    public BleServiceAction[] enable(boolean enable) {
        if (enable) {
            // Order matters: 2 exposes the calibration, the read takes it, 1 starts measuring, and
            // the notification comes last.
            return new BleServiceAction[] { write(CONFIG_UUID, new byte[] { 2 }), read(CALIBRATION_UUID),
                    write(CONFIG_UUID, new byte[] { 1 }), notification(true) };
        }
        // Off is the same as the base: notification first, then config 0.
        return super.enable(false);
    }

    /**
     * Takes the calibration read.
     */
    @Override
    public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // Other reads are not consumed here.
        if (!CALIBRATION_UUID.equals(characteristic.getUuid().toString())) {
            return false;
        }
        byte[] value = characteristic.getValue();
        int[] coefficients = new int[8];
        // Needs at least 16 bytes, or it throws ArrayIndexOutOfBoundsException. c[0..3] are
        // unsigned and c[4..7] signed.
        for (int i = 0; i < 8; i++) {
            coefficients[i] = i < 4 ? shortUnsignedAtOffset(value, 2 * i) : shortSignedAtOffset(value, 2 * i);
        }
        c = coefficients;
        Logger.info(CLASS_NAME, "onCharacteristicRead", "calibration read");
        return true;
    }

    @Override
    protected Double parse(final byte[] value) {
        if (c == null) {
            Logger.warn(CLASS_NAME, "parse", "no calibration");
            return Double.NaN;
        }
        double tR = shortSignedAtOffset(value, 0);
        double pR = shortUnsignedAtOffset(value, 2);
        // Sensitivity uses c[2..4] and the offset below uses c[5..7]; c[0] and c[1] are not used
        // for pressure.
        double s = c[2] + c[3] * tR / Math.pow(2, 17) + c[4] * tR * tR / Math.pow(2, 34);
        double o = c[5] * Math.pow(2, 14) + c[6] * tR / Math.pow(2, 3) + c[7] * tR * tR / Math.pow(2, 19);
        return (s * pR + o) / Math.pow(2, 14);
    }

    @Override
    public String getDataString() {
        // Shows "NaN Pa" without calibration and "null Pa" before the first reading.
        return getData() + " Pa";
    }
}
