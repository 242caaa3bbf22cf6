/*
 * Declares four GATT event callbacks (connection state change, characteristic change, service
 * discovery and characteristic read) that BleManager implements to react to a device's events.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface BleExecutorListener {
    void onConnectionStateChange(BluetoothGatt gatt, int status, int state);
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    void onServicesDiscovered(BluetoothGatt gatt, int status);
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
