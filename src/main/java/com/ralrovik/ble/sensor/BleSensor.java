package com.ralrovik.ble.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrovik.ble.ble.BleServiceAction;
import com.ralrovik.ble.ble.BleServiceNotifyAction;
import com.ralrovik.ble.ble.BleServiceReadAction;
import com.ralrovik.ble.ble.BleServiceWriteAction;

/**
 * One sensor of a GATT service: the actions that read it or switch it on and off, and the last
 * reading decoded from its data characteristic. UUIDs are lower-case strings as UUID.toString()
 * gives them.
 */
public abstract class BleSensor<T> {

    private final String serviceUuid;
    private final String dataUuid;
    private final String configUuid;
    /**
     * Null until the first notification, so getDataString then shows "null".
     */
    private T data = null;

    /**
     * @param configUuid the characteristic written 1 (on) or 0 (off), null when the sensor has none
     */
    protected BleSensor(final String serviceUuid, final String dataUuid, final String configUuid) {
        this.serviceUuid = serviceUuid;
        this.dataUuid = dataUuid;
        this.configUuid = configUuid;
    }

    public String getServiceUUID() {
        return serviceUuid;
    }

    /**
     * The characteristic that carries the readings.
     */
    protected String getDataUUID() {
        return dataUuid;
    }

    /**
     * Decodes the bytes of the data characteristic.
     */
    protected abstract T parse(byte[] value);

    public abstract String getDataString();

    /**
     * Reads the data characteristic once.
     */
    public BleServiceAction update() {
        return read(getDataUUID());
    }

    /**
     * The actions to run in order: the notification of the data characteristic, switched on
     * after and off before the config characteristic when there is one.
     */
    public BleServiceAction[] enable(boolean enable) {
        if (configUuid == null) {
            return new BleServiceAction[] { notification(enable) };
        }
        if (enable) {
            // On: the sensor is started before notifications. Off: notifications stop before the
            // sensor does.
            return new BleServiceAction[] { write(configUuid, new byte[] { 1 }), notification(true) };
        }
        return new BleServiceAction[] { notification(false), write(configUuid, new byte[] { 0 }) };
    }

    /**
     * @return true when the read was consumed here and is no reading
     */
    public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // Reads are never parsed here; only onCharacteristicChanged updates data.
        return false;
    }

    /**
     * Keeps the decoded value when the characteristic is the data characteristic.
     */
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // UUIDs are compared as strings, so they must be lower case. A null value keeps the
        // earlier reading.
        if (getDataUUID().equals(characteristic.getUuid().toString()) && value != null) {
            data = parse(value);
        }
    }

    public T getData() {
        return data;
    }

    protected BleServiceAction read(final String characteristicUuid) {
        return new BleServiceReadAction(getServiceUUID(), characteristicUuid);
    }

    protected BleServiceAction write(final String characteristicUuid, final byte[] value) {
        return new BleServiceWriteAction(getServiceUUID(), characteristicUuid, value);
    }

    protected BleServiceAction notification(final boolean enable) {
        return new BleServiceNotifyAction(getServiceUUID(), getDataUUID(), enable);
    }

    /**
     * Signed 16 bit little endian value at offset.
     */
    protected static int shortSignedAtOffset(final byte[] value, final int offset) {
        // The short cast sign-extends, e.g. FE FF gives -2. offset + 1 must be inside the array.
        return (short) ((value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8));
    }

    /**
     * Unsigned 16 bit little endian value at offset.
     */
    protected static int shortUnsignedAtOffset(final byte[] value, final int offset) {
        // Example: FE FF gives 65534. offset + 1 must be inside the array.
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }
}
