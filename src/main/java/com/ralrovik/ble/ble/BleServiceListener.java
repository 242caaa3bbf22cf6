package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Receives the connection and data events BleManager reports. onDataAvailable gets the service
 * UUID, the characteristic UUID, the sensor's data string (or text plus hex for unknown services)
 * and the raw bytes (null for known sensors).
 */
public interface BleServiceListener {
    void onConnected();

    void onDisconnected(BluetoothGatt gatt);

    void onServiceDiscovered(BluetoothGatt gatt);

    /**
     * data is null for known sensors, so listeners must use text and check data before reading it.
     */
    void onDataAvailable(String serviceUuid, String characteristicUuid, String text, byte[] data);
}
