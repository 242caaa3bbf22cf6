/*
 * Static helpers for the BLE code: looking up the adapter through the system Bluetooth service,
 * turning adapter and feature checks into a status code, and building the GATT executor used for
 * connections. The executor is an anonymous BleGattExecutor subclass that runs its own handling of
 * each event before passing the event on to a BleExecutorListener.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Bluetooth adapter lookup, BLE status and the GATT callback used for every connection.
 */
public class BleUtils {

    /**
     * Status codes returned by getBleStatus; only STATUS_BLE_ENABLED reports no problem.
     */
    public static final int STATUS_BLE_ENABLED = 0;
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    /**
     * Null when the device has no Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(final Context context) {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }

    public static int getBleStatus(final Context context) {
        final BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        // The checks run in order, and the first that fails decides the code: no adapter, then no
        // LE feature, then Bluetooth switched off. A device that supports BLE but has Bluetooth
        // off gets STATUS_BLUETOOTH_DISABLED.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }
        if (!adapter.isEnabled()) {
            return STATUS_BLUETOOTH_DISABLED;
        }
        return STATUS_BLE_ENABLED;
    }

    /**
     * The returned executor keeps its action queue going (super calls) and then hands the
     * connection, discovery, read and change events on to the listener.
     */
    public static BleGattExecutor createExecutor(final BleExecutorListener listener) {
        // Only these four events reach the listener; callbacks not overridden here, such as
        // writes, are handled by the executor alone.
        return new BleGattExecutor() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Each override calls super before the listener, so the executor's handling runs
                // first for every forwarded event.
                super.onConnectionStateChange(gatt, status, newState);
                listener.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                listener.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                             int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                listener.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                listener.onCharacteristicChanged(gatt, characteristic);
            }
        };
    }
}
