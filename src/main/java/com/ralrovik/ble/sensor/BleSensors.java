package com.ralrovik.ble.sensor;

import java.util.HashMap;

/**
 * The known sensors by service UUID. Each is a single shared object, so its last reading is what
 * getData() returns to everyone.
 */
public class BleSensors {

    /**
     * Filled only by the static initializer and only read afterwards.
     */
    private static final HashMap<String, BleSensor<?>> SENSORS = new HashMap<>();

    static {
        add(new BleBarometerSensor());
        add(new BleTemperatureSensor());
        add(new BleHeartrateSensor());
    }

    /**
     * Keyed by service UUID, so a second sensor with the same UUID replaces the first.
     */
    private static void add(final BleSensor<?> sensor) {
        SENSORS.put(sensor.getServiceUUID(), sensor);
    }

    /**
     * Null for an unknown service.
     */
    public static BleSensor<?> getSensor(final String serviceUuid) {
        return SENSORS.get(serviceUuid);
    }
}
