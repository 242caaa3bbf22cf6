package com.ralrovik.ralrovik.data;

/**
 * One sample of HistoryData: time point in msec and value.
 */
public class HistoryValue {
	/**
	 * Both fields are final, so a sample never changes.
	 */
	private final long time;
	private final float value;

	public HistoryValue (long time, float value) {
		this.time = time;
		this.value = value;
	}

	public long getTime() {
		return time;
	}

	public float getValue() {
		return value;
	}
}
