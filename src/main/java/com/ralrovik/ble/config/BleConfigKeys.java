package com.ralrovik.ble.config;

/**
 * Names of the BLE configuration keys and their defaults.
 */
public interface BleConfigKeys {
    /** key for storing configuration value: use BLE sensors */
    String CONFIG_BLE_ALLOWED = "ble.allowed";
    /** default value for configuration */
    boolean CONFIG_BLE_ALLOWED_DEFAULT_VALUE = false;

    /** key for storing configuration value: addresses of the active devices, separated by " | " */
    String CONFIG_BLE_DEVICES = "ble.devices";
}
