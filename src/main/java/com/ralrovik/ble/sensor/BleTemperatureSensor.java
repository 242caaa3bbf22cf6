package com.ralrovik.ble.sensor;

/**
 * TI SensorTag (CC2541) IR temperature service (TMP006). Data: object voltage raw (int16 LE),
 * ambient raw (int16 LE); config: 1 on, 0 off. The reading is {ambient, target} in degrees Celsius,
 * ambient = raw / 128, target by the TMP006 formula of the SensorTag user guide.
 */
public class BleTemperatureSensor extends BleSensor<float[]> {

    public BleTemperatureSensor() {
        super("f000aa00-0451-4000-b000-000000000000", "f000aa01-0451-4000-b000-000000000000",
                "f000aa02-0451-4000-b000-000000000000");
    }

    @Override
    protected float[] parse(final byte[] value) {
        // Ambient raw is int16 at bytes 2-3, one step 1/128 degree; raw 3200 gives 25.0 C.
        double ambient = shortSignedAtOffset(value, 2) / 128.0;
        double target = targetTemperature(shortSignedAtOffset(value, 0), ambient);
        // The order {ambient, target} is what getDataString reads as index 0 and 1.
        return new float[] { (float) ambient, (float) target };
    }

    private static double targetTemperature(final int objectRaw, final double ambient) {
        // Object raw is int16 at bytes 0-1, one step 0.00000015625 V; the die temperature below is
        // in kelvin.
        double vObj2 = objectRaw * 0.00000015625;
        double tDie2 = ambient + 273.15;
        double s0 = 6.4E-14;
        double a1 = 1.75E-3;
        double a2 = -1.678E-5;
        double b0 = -2.94E-5;
        double b1 = -5.7E-7;
        double b2 = 4.63E-9;
        double c2 = 13.4;
        double tRef = 298.15;
        // At tDie2 = tRef (25 C) both terms vanish, so s = s0 and vOs = b0.
        double s = s0 * (1 + a1 * (tDie2 - tRef) + a2 * Math.pow(tDie2 - tRef, 2));
        double vOs = b0 + b1 * (tDie2 - tRef) + b2 * Math.pow(tDie2 - tRef, 2);
        double fObj = (vObj2 - vOs) + c2 * Math.pow(vObj2 - vOs, 2);
        // tObj^4 = tDie^4 + fObj / s. Raw 0 at 25 C ambient gives about 29 C, because of the
        // offset b0.
        double tObj = Math.pow(Math.pow(tDie2, 4) + (fObj / s), .25);
        return tObj - 273.15;
    }

    @Override
    public String getDataString() {
        float[] data = getData();
        // No reading has arrived yet.
        if (data == null) {
            return null;
        }
        return "ambient: " + data[0] + " C target: " + data[1] + " C";
    }
}
