/*
 * Holds the per-device state BleManager tracks for one remote address: a connection status and the
 * BluetoothGatt handle. The address is fixed at construction, while status and gatt are changed
 * from outside as connections open, reconnect and close.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;

import com.ralrovik.libator.Logger;

public class BleGattConnection {
    private final static String CLASS_NAME = BleGattConnection.class.getName();

    /**
     * The three state values equal those of BluetoothProfile, though BleManager sets them
     * explicitly instead of copying the platform value.
     */
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;

    /**
     * Starts disconnected; BleManager sets CONNECTING on connect and CONNECTED or DISCONNECTED
     * from the connection-state callback.
     */
    private int status = BleGattConnection.STATE_DISCONNECTED;
    /**
     * Null until connect creates a gatt, and null again after BleManager.close; lookups by gatt
     * skip entries where this is null.
     */
    private BluetoothGatt gatt = null;
    private String address = null;

    public BleGattConnection(final String address) {
        setAddress(address);

        Logger.info(CLASS_NAME, "BleGattConnection", "address: " + address);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("BleGattConnection( address: ");
        sb.append(address);
        sb.append(" state: ").append(status);
        sb.append(" gatt: ").append(gatt);
        sb.append(')');
        return sb.toString();
    }
}
