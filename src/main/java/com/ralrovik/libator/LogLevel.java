package com.ralrovik.libator;

/**
 * Log levels of the Logger; the values are the thresholds Logger compares against
 * (trace &lt;= 0 ... fatal &lt;= 5).
 */
public enum LogLevel {
	/**
	 * Logger compares against these numbers, so changing one moves the cut between levels.
	 */
	TRACE(0),
	DEBUG(1),
	INFO(2),
	WARN(3),
	ERROR(4),
	FATAL(5);

	private final int value;

	LogLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
