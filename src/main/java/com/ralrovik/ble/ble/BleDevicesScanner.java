/*
 * Runs one LE scan with a fixed callback, using a flag so that start acts only while no scan runs
 * and stop only while one does; both methods are synchronized on the instance.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothAdapter;

import com.ralrovik.libator.Logger;

/**
 * Starts and stops an LE scan whose results go to the given callback.
 */
public class BleDevicesScanner {
    private static final String CLASS_NAME = BleDevicesScanner.class.getName();

    private final BluetoothAdapter adapter;
    private final BluetoothAdapter.LeScanCallback callback;
    private boolean scanning = false;

    public BleDevicesScanner(final BluetoothAdapter adapter, final BluetoothAdapter.LeScanCallback callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    /**
     * Does nothing while a scan is running.
     */
    public synchronized void start() {
        if (scanning) {
            return;
        }
        // The flag takes startLeScan's result, so a scan the adapter refused leaves it false and a
        // later start tries again.
        scanning = adapter.startLeScan(callback);
        Logger.info(CLASS_NAME, "start", "scanning: " + scanning);
    }

    public synchronized void stop() {
        if (!scanning) {
            return;
        }
        adapter.stopLeScan(callback);
        scanning = false;
        Logger.info(CLASS_NAME, "stop", "scan stopped");
    }
}
