/*
 * Reads a characteristic: the base class looks it up, and this subclass only issues
 * readCharacteristic, whose result says whether the read was started.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Reads a characteristic; answered by onCharacteristicRead.
 */
public class BleServiceReadAction extends BleServiceAction {
    public BleServiceReadAction(final String serviceUuid, final String characteristicUuid) {
        super(ActionType.READ, serviceUuid, characteristicUuid);
    }

    @Override
    protected boolean execute(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        return gatt.readCharacteristic(characteristic);
    }
}
