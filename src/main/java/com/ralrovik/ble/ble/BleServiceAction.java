package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ralrovik.libator.Logger;

import java.util.UUID;

/**
 * One queued GATT operation on a characteristic of a service. BleGattExecutor runs it on the
 * connection set before and waits for the GATT callback that answers it.
 */
public abstract class BleServiceAction {

    public enum ActionType { READ, WRITE, NOTIFY }

    private final ActionType type;
    private final String serviceUuid;
    private final String characteristicUuid;
    /**
     * Must be set before execute; with none set, getGatt throws NullPointerException.
     */
    private BleGattConnection connection = null;

    protected BleServiceAction(final ActionType type, final String serviceUuid, final String characteristicUuid) {
        this.type = type;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public ActionType getType() {
        return type;
    }

    public void setConnection(final BleGattConnection connection) {
        this.connection = connection;
    }

    protected BluetoothGatt getGatt() {
        return connection.getGatt();
    }

    /**
     * Null when the gatt is closed or does not offer the service or characteristic.
     */
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGatt gatt = getGatt();
        if (gatt == null) {
            return null;
        }
        // The UUID strings are parsed on every call. A malformed string throws
        // IllegalArgumentException.
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * @return true when the GATT call was issued
     */
    public boolean execute() {
        BluetoothGattCharacteristic characteristic = getCharacteristic();
        if (characteristic == null) {
            // No GATT call is made, so no callback will answer this action.
            Logger.warn(getClass().getName(), "execute", "characteristic not found: " + this);
            return false;
        }
        return execute(getGatt(), characteristic);
    }

    /**
     * The GATT call on the characteristic found.
     */
    protected abstract boolean execute(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Every action here is answered by a GATT callback, which releases the executor's queue.
     */
    public boolean isReturnValueRequired() {
        return true;
    }

    @Override
    public String toString() {
        // Used in log messages: the type and the characteristic, without the service.
        return type + " " + characteristicUuid;
    }
}
