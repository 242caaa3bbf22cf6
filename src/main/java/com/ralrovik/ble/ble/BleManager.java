/*
 * Manages GATT connections to several BLE devices, one BleGattConnection per address in a set.
 * initialize fetches the adapter; connect reuses an existing gatt or opens a new one with the
 * shared executor as its callback. Sensor enable and update requests go through the executor's
 * queue, while readCharacteristic calls the gatt directly. As the executor's listener, it turns
 * connection events into status changes, service discovery and set removal, and routes read and
 * changed characteristics through the sensor registered for their service UUID before passing data
 * to the service listener. Most public operations return early until initialize has stored an
 * adapter.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ralrovik.ble.sensor.BleSensor;
import com.ralrovik.ble.sensor.BleSensors;
import com.ralrovik.libator.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class BleManager implements BleExecutorListener {
    private static final String CLASS_NAME = BleManager.class.getName();

    /**
     * One executor for all connections, so actions of every device share a single queue and run
     * one at a time.
     */
    private BleGattExecutor executor = BleUtils.createExecutor(this);

    /**
     * Null until initialize finds one; connect, both disconnects, updateSensor, enableSensor and
     * readCharacteristic return early while it is null.
     */
    private BluetoothAdapter adapter = null;
    private BleServiceListener serviceListener = null;
    /**
     * BleGattConnection keeps Object identity for equals and hashCode, so one entry per address is
     * kept only because connect looks up the address before adding.
     */
    private HashSet<BleGattConnection> connections = new HashSet<>();

    public BleManager() {
    }

    /**
     * Case-sensitive match, unlike disconnect(String), which ignores case.
     */
    private BleGattConnection getConnectionByAddress(String address) {
        Logger.trace(CLASS_NAME, "getConnectionByAddress", "address: " + address);

        if (address == null) {
            return null;
        }

        // Any Throwable while iterating is logged and the lookup then reports not found.
        try {
            for (BleGattConnection connection : connections) {
                Logger.trace(CLASS_NAME, "getConnectionByAddress", "check address: " + connection.getAddress());
                if (connection.getAddress().equals(address)) {
                    return connection;
                }
            }
        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "getConnectionByAddress", e);
        }

        Logger.info(CLASS_NAME, "getConnectionByAddress", "address not found: " + address);
        return null;
    }

    /**
     * A null gatt argument matches nothing, since entries without a gatt are skipped.
     */
    public BleGattConnection getConnectionByGatt(BluetoothGatt gatt) {
        for (BleGattConnection connection : connections) {
            // closed connections keep their entry without a gatt
            if (connection.getGatt() != null && connection.getGatt().equals(gatt)) {
                return connection;
            }
        }
        return null;
    }

    /**
     * An unknown or null address reads as disconnected, the same as a known device that is down.
     */
    public int getState(String address) {
        BleGattConnection connection = getConnectionByAddress(address);
        if (connection != null) {
            return connection.getStatus();
        }

        Logger.warn(CLASS_NAME, "getState", "no state for address: " + address);
        return  BleGattConnection.STATE_DISCONNECTED;
    }

    public void setServiceListener(BleServiceListener listener) {
        serviceListener = listener;
    }

    /**
     * The adapter is fetched once and cached; false is returned both when none exists and when
     * Bluetooth is off.
     */
    public boolean initialize(final Context context) {

        Logger.trace(CLASS_NAME, "initialize", "start");

        if (adapter == null) {
            adapter = BleUtils.getBluetoothAdapter(context);
        }
        if (adapter == null || !adapter.isEnabled()) {
            Logger.warn(CLASS_NAME, "initialize", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Three paths: reconnect an existing gatt, reuse an entry whose gatt was closed, or create a
     * new entry; the new gatt uses the executor as its callback.
     */
    public synchronized BluetoothDevice connect(final Context context, final String address) {
        Logger.debug(CLASS_NAME, "connect", "start: " + address);

        if (adapter == null || address == null) {
            Logger.warn(CLASS_NAME, "connect", "BluetoothAdapter not initialized or unspecified address");
            return null;
        }

        BleGattConnection connection = getConnectionByAddress(address);

        //  check if we can use the existing connection
        if (connection != null && connection.getGatt() != null) {
            Logger.warn(CLASS_NAME, "connect", "Trying to use an existing BluetoothGatt for connection");
            // Status becomes CONNECTING only if connect accepts the request, but the device is
            // returned either way, so the result alone does not show failure.
            if (connection.getGatt().connect()) {
                connection.setStatus(BleGattConnection.STATE_CONNECTING);
                return connection.getGatt().getDevice();
            } else {
                // TODO: call connect listener?
                Logger.warn(CLASS_NAME, "connect", "could not connect to gatt");
                return connection.getGatt().getDevice();
            }
        }

        // An entry left from close, with no gatt, is reused here rather than duplicated.
        if (connection == null) {
            connection = new BleGattConnection(address);
            connections.add(connection);
        }

        // new connection
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        // The entry created just above stays in the set without a gatt when this returns.
        if (device == null) {
            Logger.warn(CLASS_NAME, "connect", "Device not found.  Unable to connect.");
            return null;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false
        connection.setGatt(device.connectGatt(context, false, executor));
        // non null doesn't mean, that the connection process succeeded
        // this will be handled in the callback
        connection.setStatus(BleGattConnection.STATE_CONNECTING);

        Logger.warn(CLASS_NAME, "connect", "trying to create a new connection: " + connection);

        return device;
    }

    /**
     * Only requests a disconnect; the entry is removed and the gatt closed later in
     * onConnectionStateChange. A null address matches nothing and gives null.
     */
    public BluetoothDevice disconnect(final String address) {
        Logger.warn(CLASS_NAME, "disconnect", "start: " + address);

        if (adapter == null) {
            Logger.warn(CLASS_NAME, "disconnect", "BluetoothAdapter not initialized");
            return null;
        }

        for (BleGattConnection connection : connections) {

            if (connection.getAddress().equalsIgnoreCase(address)) {
                if (connection.getGatt() != null) {
                    connection.getGatt().disconnect();
                    return connection.getGatt().getDevice();
                }
            }
        }
        return null;
    }

    /**
     * Entries stay in the set until each disconnect callback removes them.
     */
    public void disconnect() {
        Logger.warn(CLASS_NAME, "disconnect", "start");

        if (adapter == null) {
            Logger.warn(CLASS_NAME, "disconnect", "BluetoothAdapter not initialized");
            return;
        }

        for (BleGattConnection connection : connections) {
            if (connection.getGatt() != null) {
                connection.getGatt().disconnect();
            }
        }
    }

    /**
     * Entries remain with a null gatt, so a later connect to the same address opens a new gatt on
     * the old entry. No adapter check is made.
     */
    public void close() {
        Logger.warn(CLASS_NAME, "close", "start");

        for (BleGattConnection connection : connections) {
            if (connection.getGatt() != null) {
                connection.getGatt().close();
                connection.setGatt(null);
            }
        }
    }

    /**
     * Runs at once only if the executor is idle; otherwise the update waits behind queued actions.
     */
    public void updateSensor(final String address, final BleSensor<?> sensor) {
        Logger.warn(CLASS_NAME, "updateSensor", "start");

        if (sensor == null) {
            return;
        }

        if (adapter == null) {
            Logger.warn(CLASS_NAME, "updateSensor", "BluetoothAdapter not initialized");
            return;
        }

        BleGattConnection connection = getConnectionByAddress(address);

        if (connection != null && connection.getGatt() != null) {
            executor.update(connection, sensor);
            executor.execute();
        } else {
            Logger.warn(CLASS_NAME, "updateSensor", "gatt not found");
        }
    }

    /**
     * sensor must be non-null here. With several devices offering the service, the chosen one
     * depends on HashSet order.
     */
    @Deprecated
    public void enableSensor(final BleSensor<?> sensor, boolean enable) {
        BleGattConnection connection = getConnectionForService(sensor.getServiceUUID());
        if (connection != null) {
            enableSensor(connection, sensor, enable);
        } else {
            Logger.warn(CLASS_NAME, "enableSensor", "no connection found for service: " + sensor.getServiceUUID());
        }
    }

    @Deprecated
    public void enableSensor(final String address, final BleSensor<?> sensor, boolean enable) {
        Logger.debug(CLASS_NAME, "enableSensor", "start");

        try {
            BleGattConnection connection = getConnectionByAddress(address);

            if (connection != null && connection.getGatt() != null) {
                enableSensor(connection, sensor, enable);
            } else {
                Logger.warn(CLASS_NAME, "enableSensor", "gatt not initialized");
            }
        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "enableSensor", e);
        }
    }

    /**
     * Resolves the gatt to its connection and delegates to the connection overload.
     */
    public void enableSensor(final BluetoothGatt gatt, final BleSensor<?> sensor, boolean enable) {
        Logger.debug(CLASS_NAME, "enableSensor", "start");
        try {
            BleGattConnection connection = getConnectionByGatt(gatt);

            if (connection != null && connection.getGatt() != null) {
                enableSensor(connection, sensor, enable);
            } else {
                Logger.warn(CLASS_NAME, "enableSensor", "gatt not initialized");
            }
        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "enableSensor", e);
        }
    }

    /**
     * All overloads end here; any Throwable from queueing or executing is logged and not reported
     * to the caller.
     */
    public void enableSensor(final BleGattConnection connection, final BleSensor<?> sensor, boolean enable) {
        Logger.debug(CLASS_NAME, "enableSensor", "start");

        if (sensor == null) {
            return;
        }

        try {
            if (adapter == null) {
                Logger.warn(CLASS_NAME, "enableSensor", "BluetoothAdapter not initialized");
                return;
            }

            executor.enable(connection, sensor, enable);
            executor.execute();

        } catch (Throwable e) {
            Logger.warn(CLASS_NAME, "enableSensor", e);
        }

    }

    /**
     * Null for an unknown or closed connection; the list holds only services the gatt has
     * discovered so far.
     */
    public List<BluetoothGattService> getSupportedGattServices(String address) {
        Logger.warn(CLASS_NAME, "getSupportedGattServices", "start");

        BleGattConnection connection = getConnectionByAddress(address);

        if (connection != null && connection.getGatt() != null) {
            return connection.getGatt().getServices();
        } else {
            return null;
        }
    }

    /**
     * Only newState decides the outcome; status is ignored.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Logger.info(CLASS_NAME, "onConnectionStateChange", "start");

        BleGattConnection connection = getConnectionByGatt(gatt);

        if (connection == null) {
            Logger.warn(CLASS_NAME, "onConnectionStateChange", "gatt not found");
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // onConnected fires before discovery completes; services arrive later through
            // onServicesDiscovered.
            connection.setStatus(BleGattConnection.STATE_CONNECTED);
            Logger.info(CLASS_NAME, "onConnectionStateChange", "connected to GATT server.");
            // Attempts to discover services after successful connection.
            Logger.info(CLASS_NAME, "onConnectionStateChange",
                    "attempting to start service discovery: " + gatt.discoverServices());
            if (serviceListener != null) {
                serviceListener.onConnected();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connection.setStatus(BleGattConnection.STATE_DISCONNECTED);
            // TODO: shall we do a null check here?
            connections.remove(connection);
            Logger.warn(CLASS_NAME, "onConnectionStateChange", "disconnected from GATT server: "+connection);
            if (serviceListener != null) {
                serviceListener.onDisconnected(gatt);
            }
            // Closed after the listener is told, so the listener receives the gatt before it is
            // closed.
            gatt.close();
        } else {
            // Intermediate states such as connecting are only logged.
            Logger.warn(CLASS_NAME, "onConnectionStateChange", "unknown state: " + newState);
        }
    }

    /**
     * Bypasses the executor queue; the reply arrives through onCharacteristicRead.
     */
    public void readCharacteristic(String address, final BluetoothGattCharacteristic characteristic) {
        if (adapter == null) {
            Logger.warn(CLASS_NAME, "readCharacteristic", "BluetoothAdapter not initialized");
            return;
        }
        BleGattConnection connection = getConnectionByAddress(address);

        if (connection != null && connection.getGatt() != null) {
            boolean success = connection.getGatt().readCharacteristic(characteristic);
            if (!success) {
                Logger.warn(CLASS_NAME, "readCharacteristic", " could not read characteristic: " + characteristic);
            }
        } else {
            Logger.warn(CLASS_NAME, "readCharacteristic", "gatt not found");
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        Logger.info(CLASS_NAME, "onServicesDiscovered", "start");

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (serviceListener != null) {
                serviceListener.onServiceDiscovered(gatt);
            }
        } else {
            // A failed discovery is only logged; the listener is not told.
            Logger.warn(CLASS_NAME, "onServicesDiscovered", "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(CLASS_NAME, "onCharacteristicRead", "start: " + characteristic);

        // A failed read is dropped without telling the listener.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.warn(CLASS_NAME, "onCharacteristicRead", "status not success: " + status);
            return;
        }

        // The sensor is looked up by the service UUID string; a sensor returning true consumes the
        // read, otherwise it falls through to broadcastUpdate as a notification does.
        BleSensor sensor = BleSensors.getSensor(characteristic.getService().getUuid().toString());

        if (sensor != null) {
            Logger.debug(CLASS_NAME, "onCharacteristicRead", "sensor: " + sensor.getClass().getName());
            if (sensor.onCharacteristicRead(characteristic)) {
                // successfully processed
                return;
            }
        } else {
            Logger.warn(CLASS_NAME, "onCharacteristicRead", "sensor not found: " + characteristic.getService().getUuid());
        }

        broadcastUpdate(characteristic);
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        Logger.debug(CLASS_NAME, "onCharacteristicChanged", "start: " + characteristic);
        broadcastUpdate(characteristic);
    }

    /**
     * With a sensor, it parses the value and rawData is null. Without one, rawData is the value
     * and data is the bytes decoded with the default charset, a newline and the hex bytes each
     * followed by a space; {0x48, 0x69} gives "Hi\n48 69 ". An empty or null value leaves data
     * null.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        Logger.debug(CLASS_NAME, "broadcastUpdate", "start: " + characteristic);

        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();
        String data = null;
        byte[] rawData = null;

        BleSensor sensor = BleSensors.getSensor(serviceUuid);

        if (sensor != null) {
            sensor.onCharacteristicChanged(characteristic);
            rawData = null;
            data = sensor.getDataString();
        } else {

            // Writes the data formatted in HEX.
            final byte[] data1 = characteristic.getValue();
            rawData = data1;
            if (data1 != null && data1.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data1.length);
                for (byte byteChar : data1) {
                    stringBuilder.append(String.format("%02X ", byteChar));
                }

                // TODO: put in sensor class
                data = new String(data1) + "\n" + stringBuilder.toString();
            }
        }
        if (serviceListener != null) {
            serviceListener.onDataAvailable(serviceUuid, characteristicUuid, data, rawData);
        } else {
            Logger.debug(CLASS_NAME, "broadcastUpdate", "no servicelistener");
        }
    }

    /**
     * Returns a BluetoothGattService or null; a malformed uuid makes UUID.fromString throw, and
     * nothing here catches it.
     */
    public Object getService(String address, String uuid) {
        BleGattConnection connection = getConnectionByAddress(address);

        if (connection != null && connection.getGatt() != null) {
            UUID sensorUUID = UUID.fromString(uuid);
            return connection.getGatt().getService(sensorUUID);
        } else {
            Logger.warn(CLASS_NAME, "getService", "service not found: " + address + " " + uuid);
            return null;
        }
    }

    public BluetoothGattService getService(BluetoothGatt gatt, String uuid) {
        BluetoothGattService service = null;
        BleGattConnection connection = getConnectionByGatt(gatt);

        // gatt connection found?
        if (connection != null) {
            // getConnectionByGatt returns only entries with a gatt, so the getGatt call below
            // cannot see null.
            UUID sensorUUID = UUID.fromString(uuid);
            service = connection.getGatt().getService(sensorUUID);
            if (service != null) {
                return service;
            }
        }

        Logger.info(CLASS_NAME, "getService", "service not found: " + uuid);
        return null;
    }

    /**
     * Only connections whose discovered services include the UUID match; the first in HashSet
     * order wins.
     */
    public BleGattConnection getConnectionForService(final String service) {
        UUID uuid = UUID.fromString(service);
        for (BleGattConnection connection : connections) {
            if (connection.getGatt() != null && connection.getGatt().getService(uuid) != null) {
                Logger.debug(CLASS_NAME, "getConnectionForService", "connection found for service: " + service + " " + connection);
                return connection;
            }
        }
        Logger.warn(CLASS_NAME, "getConnectionForService", "connection not found for service: " + service);
        return null;
    }
}
