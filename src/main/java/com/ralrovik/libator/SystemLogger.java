package com.ralrovik.libator;

/*
 * Abstract out all system dependent logging
 * and implement it differently for each system (e.g. linux, Android)
 */
public interface SystemLogger {
    /**
     * Each level receives the class and method names apart, so an implementation can build its own
     * tag from them.
     */
    public void logSystemFatal(String className, String methodName, String message);
    public void logSystemError(String className, String methodName, String message);
    public void logSystemWarn(String className, String methodName, String message);
    public void logSystemInfo(String className, String methodName, String message);
    public void logSystemDebug(String className, String methodName, String message);
}
