package com.ralrovik.ralrovik.data;

import java.util.Vector;

public class HistoryData {
	private final Vector<HistoryValue> values = new Vector<>();  // store History values
	int intervallMsec;				// configures time between to values in msec
	long lastAddTime;				// configures last time point added
	float minValue;
	float maxValue;
	
	public HistoryData () {
		this.intervallMsec = 60000;
		this.lastAddTime = 0;
		// Min and max start at the opposite extremes, so the first value added replaces both.
		this.minValue = Float.MAX_VALUE;
		this.maxValue = -Float.MAX_VALUE;
	}

	public HistoryData (int intervallMsec) {
		this.lastAddTime = 0;
		this.minValue = Float.MAX_VALUE;
		this.maxValue = -Float.MAX_VALUE;
		this.intervallMsec =intervallMsec;
	}

	public synchronized void clear() {
		this.values.clear();
		this.lastAddTime = 0;
		this.minValue = Float.MAX_VALUE;
		this.maxValue = -Float.MAX_VALUE;
	}
	
	/**
	 * NaN values are ignored so they never reach the min and max.
	 */
	public synchronized void addValue (long timePoint, float value) {
		if (Float.isNaN(value)) return;
		
		// At most one value is kept per interval. After the first value, lastAddTime moves in
		// fixed steps; after a gap of more than one interval it moves to the time of the new
		// value, so it never falls behind the real time.
		if (timePoint > this.lastAddTime+this.intervallMsec) {
			// add a point after the interval
			
			if (this.lastAddTime == 0) {
				// hm. time not initialized, use first time.
				this.lastAddTime = timePoint;
			} else {
				this.lastAddTime += this.intervallMsec;
				if (timePoint > this.lastAddTime+this.intervallMsec) {
					this.lastAddTime = timePoint;
				}
			}
			
			if (value > this.maxValue) {
				this.maxValue = value;
			}
			if (value < this.minValue) {
				this.minValue = value;
			}
				
			values.add(new HistoryValue(timePoint, value));
		}
	}

	public int getIntervallMsec() {
		return intervallMsec;
	}

	public float getMinValue() {
		return minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	@SuppressWarnings("unchecked")
	public synchronized Vector<HistoryValue> getValues() {
		return this.values;
	}

	@SuppressWarnings("unchecked")
	public synchronized Vector<HistoryValue> getValuesClone() {
		// A shallow copy that the caller can iterate while other threads add values.
		return (Vector<HistoryValue>) this.values.clone();
	}

	public int size () {
		return this.values.size();
	}
}
