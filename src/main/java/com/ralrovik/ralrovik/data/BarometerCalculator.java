/*
 * Converts between altitude in meters and pressure in hPa with the standard-atmosphere barometric
 * formula, one method being the inverse of the other.
 */
package com.ralrovik.ralrovik.data;

public class BarometerCalculator
{
	public final static float NORMAL_PRESSURE = 1013.25f;       // hPa
	final static float PRESSURE_M = 0.0065f;    // K/m
	final static float EXPO = 1f / 5.255f;      // 0.19029495
	final static float K = 288.15f / PRESSURE_M;// 44330.8

	final static float M_PRESSURE = 153.84615f; // 1 / PRESSURE_M

	// returns hPa
	static float calculatePressure(float altitude)
	{
		float ret = NORMAL_PRESSURE * (float)Math.pow(1 - altitude * 6.5f / 288_150f, 5.255d);
		// Truncates down to one decimal. For example, altitude 0 gives 1013.25, which becomes
		// 1013.2.
		ret = (float) Math.floor(ret * 10) / 10;
		return ret;
	}

	// returns meters
	static float calculateHeight(float pressure)
	{
		return (float)((1d - Math.pow((pressure/NORMAL_PRESSURE), EXPO)) * K);
	}
}
