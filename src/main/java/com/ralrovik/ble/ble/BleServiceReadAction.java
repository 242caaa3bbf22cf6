package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrovik.libator.Logger;

/**
 * Reads a characteristic; answered by onCharacteristicRead.
 */
public class BleServiceReadAction extends BleServiceAction {
    private static final String CLASS_NAME = BleServiceReadAction.class.getName();

    public BleServiceReadAction(final String serviceUuid, final String characteristicUuid) {
        super(ActionType.READ, serviceUuid, characteristicUuid);
    }

    @Override
    public boolean execute() {
        BluetoothGattCharacteristic characteristic = getCharacteristic();
        if (characteristic == null) {
            Logger.warn(CLASS_NAME, "execute", "characteristic not found: " + this);
            return false;
        }
        return getGatt().readCharacteristic(characteristic);
    }
}
