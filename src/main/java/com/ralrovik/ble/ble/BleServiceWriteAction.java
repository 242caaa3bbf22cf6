package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrovik.libator.Logger;

/**
 * Writes a value to a characteristic; answered by onCharacteristicWrite.
 */
public class BleServiceWriteAction extends BleServiceAction {
    private static final String CLASS_NAME = BleServiceWriteAction.class.getName();

    private final byte[] value;

    public BleServiceWriteAction(final String serviceUuid, final String characteristicUuid, final byte[] value) {
        super(ActionType.WRITE, serviceUuid, characteristicUuid);
        this.value = value;
    }

    @Override
    public boolean execute() {
        BluetoothGattCharacteristic characteristic = getCharacteristic();
        if (characteristic == null) {
            Logger.warn(CLASS_NAME, "execute", "characteristic not found: " + this);
            return false;
        }
        characteristic.setValue(value);
        return getGatt().writeCharacteristic(characteristic);
    }
}
