/*
 * Sends each log level to the matching android.util.Log call, using "className::methodName" as the
 * tag, so every entry names the class and method it came from.
 */
package com.ralrovik.libator;

import android.util.Log;

/*
 * Android implementation of the system dependent logging
 */
public class SystemLoggerAndroid
    implements SystemLogger {

    @Override
    public void logSystemFatal(String className, String methodName, String message) {
	// Fatal messages go to Log.wtf, the platform level for conditions that should never occur.
	Log.wtf(className + "::" + methodName, message);
    }
    @Override
    public void logSystemError(String className, String methodName, String message) {
	Log.e(className + "::" + methodName, message);
    }
    @Override
    public void logSystemWarn(String className, String methodName, String message) {
	Log.w(className + "::" + methodName, message);
    }
    @Override
    public void logSystemInfo(String className, String methodName, String message) {
	Log.i(className + "::" + methodName, message);
    }
    @Override
    public void logSystemDebug(String className, String methodName, String message) {
	Log.d(className + "::" + methodName, message);
    }
}
