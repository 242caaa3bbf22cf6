package com.ralrovik.ble.sensor;

/**
 * Heart Rate service (0x180D), Heart Rate Measurement characteristic (0x2A37), notify only. Byte 0
 * holds the flags; bit 0 clear: the rate is UINT8 at offset 1, set: UINT16 little endian at
 * offset 1. The reading is in beats per minute.
 */
public class BleHeartrateSensor extends BleSensor<Integer> {

    public BleHeartrateSensor() {
        // No config characteristic, so enable only switches the notification.
        super("0000180d-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb", null);
    }

    @Override
    protected Integer parse(final byte[] value) {
        // Flag bit 0 set: needs 3 bytes, e.g. 01 2C 01 gives 300.
        if ((value[0] & 0x01) != 0) {
            return shortUnsignedAtOffset(value, 1);
        }
        // Masked to 0..255, so the byte B4 gives 180, not -76.
        return value[1] & 0xff;
    }

    @Override
    public String getDataString() {
        return getData() + " bpm";
    }
}
