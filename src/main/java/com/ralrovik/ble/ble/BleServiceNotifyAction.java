/*
 * Switches a characteristic's notifications in two steps: the local registration through
 * setCharacteristicNotification, then the write of the configuration descriptor to the remote
 * device. Only the descriptor write's result is returned, so that result alone decides whether the
 * action counts as issued.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrovik.libator.Logger;

import java.util.UUID;

/**
 * Switches notifications of a characteristic on or off: registers locally and writes the client
 * characteristic configuration descriptor; answered by onDescriptorWrite.
 */
public class BleServiceNotifyAction extends BleServiceAction {
    private static final String CLASS_NAME = BleServiceNotifyAction.class.getName();

    /**
     * The standard Bluetooth client characteristic configuration descriptor; the value written to
     * it asks the remote device to start or stop sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final boolean enable;

    public BleServiceNotifyAction(final String serviceUuid, final String characteristicUuid, final boolean enable) {
        super(ActionType.NOTIFY, serviceUuid, characteristicUuid);
        this.enable = enable;
    }

    @Override
    protected boolean execute(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // A failed local registration is only logged, and the descriptor is still written.
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            Logger.warn(CLASS_NAME, "execute", "could not set notification: " + this);
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            Logger.warn(CLASS_NAME, "execute", "no client configuration descriptor: " + this);
            // Without the descriptor nothing is written, so the action reports that no GATT call
            // was issued.
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // False here means the write could not be started.
        return gatt.writeDescriptor(descriptor);
    }
}
