/*
 * Runs BLE service actions from sensors strictly one at a time from a single FIFO queue, and acts
 * as the GATT callback for every connection. update and enable append actions bound to a
 * connection, and callers then call execute, which pops and runs actions until one succeeds and
 * needs a reply. The characteristic write, characteristic read and descriptor write callbacks
 * clear currentAction and call execute again to resume the queue. A disconnect drops that device's
 * queued and active actions. The queue is guarded by this object's monitor, while currentAction is
 * volatile because those callbacks clear it without taking the lock.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.ralrovik.ble.sensor.BleSensor;
import com.ralrovik.libator.Logger;

import java.util.Iterator;
import java.util.LinkedList;

public class BleGattExecutor extends BluetoothGattCallback {
    private static final String CLASS_NAME = BleGattExecutor.class.getName();

    /**
     * Pending actions in arrival order; each already carries its connection, so one queue serves
     * all devices.
     */
    private final LinkedList<BleServiceAction> queue = new LinkedList<>();
    /**
     * Null means idle; non-null blocks execute until a callback clears it.
     */
    private volatile BleServiceAction currentAction = null;

    public BleGattExecutor() {
    }

    /**
     * Only queues the sensor's single update action; nothing runs until execute is called. sensor
     * must be non-null, since its class is read first.
     */
    public synchronized void update(final BleGattConnection connection, final BleSensor sensor) {
        Logger.warn(CLASS_NAME, "update", "start: " + sensor.getClass().getName());

        BleServiceAction action = sensor.update();
        action.setConnection(connection);
        queue.add(action);
    }

    /**
     * Appends every action the sensor returns in the order given, so several enable steps run back
     * to back before anything queued later.
     */
    public synchronized void enable(final BleGattConnection connection, final BleSensor sensor, boolean enable) {
        Logger.debug(CLASS_NAME, "enable", "start: " + queue.size() + " " + sensor.getClass().getName());

        for (BleServiceAction action : sensor.enable(enable)) {
            action.setConnection(connection);
            queue.add(action);
        }

        Logger.debug(CLASS_NAME, "enable", "end: " + queue.size() + " " + sensor.getClass().getName());
    }

    /**
     * Does nothing while an action is active. Actions that fail, or that need no reply, are
     * followed at once by the next. A failed action is dropped, not retried. An action that waits
     * for a reply is cleared by the write, read and descriptor callbacks; any other is cleared here.
     */
    public synchronized void execute() {
        Logger.debug(CLASS_NAME, "execute", "start");

        if (currentAction != null) {
            Logger.info(CLASS_NAME, "execute", "action active");
            return;
        }

        boolean isEmpty = queue.isEmpty();
        // Example: queue [A no reply, B needs reply, C]; A runs and is cleared, B runs, succeeds
        // and breaks, leaving B current and C queued until a callback.
        while (!isEmpty) {
            BleServiceAction action = queue.pop();
            currentAction = action;
            boolean success = action.execute();
            if (!success) {
                Logger.warn(CLASS_NAME, "execute", "execution failed");
            }
            // A failed action is cleared even if it expected a reply, because no callback will
            // arrive to clear it.
            if (success && action.isReturnValueRequired()) {
                // wait for async callback before processing other actions
                break;
            }
            currentAction = null;
            isEmpty = queue.isEmpty();
            // now go on with next action
            Logger.warn(CLASS_NAME, "execute", "jobs left: " + queue.size());
        }
        Logger.warn(CLASS_NAME, "execute", "end. jobs left: " + queue.size());
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.info(CLASS_NAME, "onDescriptorRead", "start: " + descriptor);
        // TODO: check this if required anyway (action may have requested the return)
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                  final int status) {
        Logger.info(CLASS_NAME, "onDescriptorWrite", "start: " + descriptor);

        super.onDescriptorWrite(gatt, descriptor, status);

        // A WRITE action stays active through a descriptor write; only onCharacteristicWrite
        // clears it. Any other current action is cleared and the queue resumes.
        if (currentAction != null && currentAction.getType() == BleServiceAction.ActionType.WRITE) {
            Logger.warn(CLASS_NAME, "onDescriptorWrite", "is write");
        } else {
            currentAction = null;
            execute();
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt,
                                      final BluetoothGattCharacteristic characteristic, final int status) {
        Logger.debug(CLASS_NAME, "onCharacteristicWrite", "start: " + characteristic);

        super.onCharacteristicWrite(gatt, characteristic, status);

        // Clears whatever action is current, of any type, then resumes.
        currentAction = null;
        execute();
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic, final int status) {
        Logger.debug(CLASS_NAME, "onCharacteristicRead", "start: " + characteristic);

        // As with descriptor writes, a read reply does not end a WRITE action.
        if (currentAction != null && currentAction.getType() == BleServiceAction.ActionType.WRITE)
            Logger.warn(CLASS_NAME, "onCharacteristicRead", "is write");
        else {
            currentAction = null;
            execute();
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only logs; discovery does not touch the queue.
        Logger.debug(CLASS_NAME, "onServicesDiscovered", "start: " + status);
        super.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only logs; notifications do not touch the queue.
        Logger.debug(CLASS_NAME, "onCharacteristicChanged", "start: " + characteristic);
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Logger.debug(CLASS_NAME, "onConnectionStateChange", "start: " + newState);

        // Synchronized with the queue methods; the active action and waiting actions of this
        // device are dropped, those of other devices go on.
        synchronized (this) {
            // Other states leave the queue untouched.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // prevent further executions
                for (Iterator<BleServiceAction> i = queue.iterator(); i.hasNext(); ) {
                    // Matches by gatt identity, so actions of other devices stay queued.
                    if (i.next().getGatt() == gatt) {
                        i.remove();
                    }
                }
                // Restarting execute here keeps other devices' actions running; the call re-enters
                // this object's monitor, which Java allows for the same thread.
                if (currentAction != null && currentAction.getGatt() == gatt) {
                    currentAction = null;
                    execute();
                }
            }
        }

    }
}
