/*
 * Writes a value to a characteristic: the base class looks it up, and this subclass puts the value
 * on it and issues the write.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Writes a value to a characteristic; answered by onCharacteristicWrite.
 */
public class BleServiceWriteAction extends BleServiceAction {
    private final byte[] value;

    public BleServiceWriteAction(final String serviceUuid, final String characteristicUuid, final byte[] value) {
        super(ActionType.WRITE, serviceUuid, characteristicUuid);
        this.value = value;
    }

    @Override
    protected boolean execute(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // The value is set on the characteristic object first because writeCharacteristic sends
        // the value that object holds.
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }
}
