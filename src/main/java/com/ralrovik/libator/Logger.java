package com.ralrovik.libator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log messages to syteam log or file.
 * levels: debug (verarbeitung und datenfluss und steuerung)
 *         info   (verarbeitungs-erfolg, verbindungs aufbau, verbindungs-ergebnis, listen änderungen)
 *         warn (jeglicher fehler ohne exit)
 *         error (fehler bei exit)
 *         todo (entwickler ärgerliche todos)
 * 
 * To log to File set first: enableFileLogging(filename)
 */
public class Logger {
	private static final String CLASS_NAME = "com.ralrovik.libator.Logger";
	/**
	 * Shared SimpleDateFormat instances are not thread-safe, so every logging thread formats
	 * through them while holding the instance's lock; sdf (seconds) is used for file lines and
	 * sdfm (milliseconds) for console lines.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	private static final SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");

	private static String formatNow(SimpleDateFormat format) {
		synchronized (format) {
			return format.format(new Date());
		}
	}

	private static int logLevelInt = LogLevel.WARN.getValue();

	private static boolean fileLoggingEnabled = false;
	private static boolean consoleLoggingEnabled = false;
	private static boolean jUnitTest = false;
	private static FileOutputStream fileWriter = null;
	private static int lines = 0;
	private static String lastFilename = null;
	/**
	 * Expected form is a list of class names each wrapped in '|' separators, since lookups search
	 * for "|" + className + "|"; a name without the surrounding bars never matches.
	 */
	private static String debugClassNames = "";
	private static boolean haveDebugClasses = false;
	private static String traceClassNames = "";
	private static boolean haveTraceClasses = false;
	/**
	 * Set by finish() so later file writes are dropped instead of reopening the file through
	 * lastFilename.
	 */
	private static boolean isFinished = false;

	/**
	 * true if android
	 */
	private static boolean android = true;
	static {
		try {
			Class.forName("android.util.Log");
		} catch (ClassNotFoundException e) {
			android = false;
			System.out.println("Logger: no android");
		}
	}

	public static boolean isAndroid() {
		return android;
	}

	/**
	 * To test the logger with junit we disable the direct system logging on
	 * android.
	 */
	public static void setJUnitTest() {
		jUnitTest = true;
	}

	/**
	 * enable logging to file. filename has to be given.
	 * 
	 * Never exit with exeption. errors are printed to the console.
	 * @param filename filename to write to
	 * @return true if successfull
	 */
	public static boolean enableFileLogging(String filename) {
		try {
			// File logging is switched off before the debug() and warn() calls below so they
			// cannot try to write to a stream that is being replaced.
			fileLoggingEnabled = false;
			isFinished = false;
			final String methodName = "enableFileLogging";
			debug(CLASS_NAME, methodName, "start: " + filename);		
			// Kept so logFile() can reopen the same file after a write error has nulled
			// fileWriter.
			lastFilename = filename;
			if (filename == null) {
				System.out.println("Logger: enableFileLogging: no filename");
				return false;
			}
			File file = new File(filename);
			System.out.println("parent: " + file.getParent());
			// A bare filename has no parent and is opened relative to the working directory; only
			// a named but missing parent directory is refused.
			if (file.getParent() != null && !new File(file.getParent()).isDirectory()) {
				System.out.println("directory not found: " + file.getPath());
				warn(CLASS_NAME, methodName, "directory not found: " + file.getPath());
			} else {
				try {
					// false truncates any existing log, so each enable starts an empty file whose
					// first line records the current level.
					fileWriter = new FileOutputStream(file, false);
					fileWriter.write(("loglevel: " + getLogLevelInt() + "\n").getBytes());
					fileWriter.flush();
					// Forces the header to the device so an empty or missing log shows the open
					// itself failed.
					fileWriter.getFD().sync();
					// Logged before the flag is set, so this line reaches the file only through
					// the flag-independent paths, not via logFile().
					info(CLASS_NAME, methodName, "enabled");
					fileLoggingEnabled = true;
					System.out.println("log to: " + file);
				} catch (IOException e) {
					fileLoggingEnabled = false;
					warn(CLASS_NAME, methodName, e.toString());
					System.out.println("error: " + e.toString());				
				}
			}
		} catch (Throwable t) {
			System.out.println("Logger: enableFileLogging: " + t.toString());
		}
		System.out.println("Logger: enableFileLogging: " + fileLoggingEnabled);
		return fileLoggingEnabled;
	}

	/**
	 * enable logging to console.
	 * will not be changed.
	 */
	public static void enableConsoleLogging() {
		consoleLoggingEnabled = true;
	}
	
	/**
	 * return true if file logging is enabled
	 * 
	 * @return true if file-logging is enbled
	 */
	public static boolean isFileLoggingEnabled() {
		// Both are checked because a write error nulls fileWriter while callers may still hold the
		// flag.
		return fileLoggingEnabled && fileWriter != null;
	}

	public static void disableFileLogging() {
		fileLoggingEnabled = false;
		// Drops the stream without closing it; because lastFilename stays set, logFile() would
		// reopen and truncate the file if the flag were set again.
		fileWriter = null;
		isFinished = false;
	}

	public static void setLoglevel(int level) {
		logLevelInt = level;
	}

	public static int getLogLevelInt() {
		return logLevelInt;
	}

	public static void setLoglevel(LogLevel level) {
		logLevelInt = level.getValue();
	}

	public static void setDebugClassNames(String newDebugClassNames) {
		debugClassNames = newDebugClassNames;
		// Throws on null; pass an empty string to clear the list.
		haveDebugClasses = !debugClassNames.isEmpty();
	}

	public static void setTraceClassNames(String newTraceClassNames) {
		traceClassNames = newTraceClassNames;
		haveTraceClasses = !traceClassNames.isEmpty();
	}

	/**
	 * log fatal error message.
	 * each and every error message is logged on system log also if filelogging is enabled.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param msg the log-message
	 */
	public static void fatal(String thisClass, String methodName, String msg) {
		if (logLevelInt <= 5) {
			logConsole("FATA", thisClass, methodName, msg);
			// On the JUnit path the platform log is skipped so tests run without the Android
			// runtime; console and file output still happen.
			if (android && !jUnitTest) {
				logSystemFatal(thisClass, methodName, msg);
			}
			if (fileLoggingEnabled) {
				// true forces a flush so severe messages survive a crash right after.
				logFile("FATA", thisClass, methodName, msg,true);
			}
		}
	}

	/**
	 * log fatal error message from exception.
	 * each and every error message is logged on system log also if filelogging is enabled.
	 *  
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param throwable the exception
	 */
	public static void fatal(String thisClass, String methodName, Throwable throwable) {
		if (logLevelInt <= 5) {
			// The stack trace is rendered only after the level check, so disabled levels cost
			// nothing beyond the comparison.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			throwable.printStackTrace(new PrintStream(baos));
			fatal(thisClass, methodName, baos.toString());
		}
	}

	/**
	 * log error message.
	 * each and every error message is logged on system log also if filelogging is enabled.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param msg the log-message
	 */
	public static void error(String thisClass, String methodName, String msg) {
		if (logLevelInt <= 4) {
			logConsole("ERRO", thisClass, methodName, msg);
			if (android && !jUnitTest) {
				logSystemError(thisClass, methodName, msg);
			}
			if (fileLoggingEnabled) {
				logFile("ERRO", thisClass, methodName, msg,true);
			}
		}
	}

	/**
	 * log error message from exception.
	 * each and every error message is logged on system log also if filelogging is enabled.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param throwable the exception
	 */
	public static void error(String thisClass, String methodName, Throwable throwable) {
		if (logLevelInt <= 4) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			throwable.printStackTrace(new PrintStream(baos));
			error(thisClass, methodName, baos.toString());
		}
	}

	/**
	 * log todo message.
	 * each and every todo message is logged on system log also if filelogging is enabled.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param msg the log-message
	 */
	public static void todo(String thisClass, String methodName, String msg) {
		if (logLevelInt <= 3) {
			logConsole("TODO", thisClass, methodName, msg);
			if (android && !jUnitTest) {
				logSystemWarn(thisClass, methodName, msg);
			}
			if (fileLoggingEnabled) {
				logFile("TODO", thisClass, methodName, msg,true);
			}
		}
	}

	/**
	 * log warn message.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param msg the log-message
	 */
	public static void warn(String thisClass, String methodName, String msg) {
		if (logLevelInt <= 3) {
			logConsole("WARN", thisClass, methodName, msg);
			if (android && !jUnitTest) {
				logSystemWarn(thisClass, methodName, msg);
			}
			if (fileLoggingEnabled) {
				logFile("WARN", thisClass, methodName, msg,true);
			}
		}
	}

	/**
	 * log warn message from exception.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param throwable the exception
	 */
	public static void warn(String thisClass, String methodName, Throwable throwable) {
		if (logLevelInt <= 3) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			throwable.printStackTrace(new PrintStream(baos));
			warn(thisClass, methodName, baos.toString());
		}
	}

	/**
	 * log warn message from exception with message.
	 * message and exception is logged together.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param description a description string
	 * @param throwable the exception
	 */
	public static void warn(String thisClass, String methodName, String description, Throwable throwable) {
		if (logLevelInt <= 3) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			throwable.printStackTrace(new PrintStream(baos));
			warn(thisClass, methodName, description + ": " + baos.toString());
		}
	}

	/**
	 * log info message to systemlog/logcat.
	 * info-messages are always logged on console, and on file if filelogging is
	 * enabled, otherwise on system log.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param msg the log-message
	 */
	public static void infoSystemlog(String thisClass, String methodName, String msg) {
		if (logLevelInt <= 2) {
			logConsole("INFO", thisClass, methodName, msg);
			if (fileLoggingEnabled) {
				logFile("INFO", thisClass, methodName, msg,false);
			} else {
				// Unlike info(), this writes to the platform log even outside Android or under
				// JUnit, falling back to stderr there.
				logSystemInfo(thisClass, methodName, msg);
			}
		}
	}

	/**
	 * log info message.
	 * info-messages are only logged on system log if filelogging not enabled.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param msg the log-message
	 */
	public static void info(String thisClass, String methodName, String msg) {
		if (logLevelInt <= 2) {
			// Console output for info needs enableConsoleLogging(); file and platform log are
			// alternatives, never both.
			if (consoleLoggingEnabled) {
				logConsole("INFO", thisClass, methodName, msg);
			}
			if (fileLoggingEnabled) {
				logFile("INFO", thisClass, methodName, msg,false);
			} else if (android && !jUnitTest) {
				logSystemInfo(thisClass, methodName, msg);
			}
		}
	}

	/**
	 * check if info is enabled
	 * 
	 * @return true if info messages are logged
	 */
	public static boolean isInfoEnabled() {
		return logLevelInt <= 2;
	}

	/**
	 * log info message from exception.
	 * info-messages are only logged on system log if filelogging not enabled.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param throwable the exception
	 */
	public static void info(String thisClass, String methodName, Throwable throwable) {
		if (logLevelInt <= 2) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			throwable.printStackTrace(new PrintStream(baos));
			info(thisClass, methodName, baos.toString());
		}
	}

	/**
	 * check if debugging is enabled for class
	 * 
	 * @param thisClassName class name
	 * @return true if debug is enabled
	 */
	public static boolean isDebugEnabled(String thisClassName) {
		// Class lists enable debug for a class regardless of the global level; a class listed for
		// trace also gets debug.
		return (logLevelInt <= 1)
				|| (haveDebugClasses && debugClassNames.contains("|" + thisClassName + "|"))
				|| (haveTraceClasses && traceClassNames.contains("|" + thisClassName + "|"));
	}
	
	/**
	 * log debug message.
	 * debug-messages are only logged on system log if filelogging not enabled.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param msg the log-message
	 */
	public static void debug(String thisClass, String methodName, String msg) {
		if (isDebugEnabled(thisClass)) {
			// Debug and trace go to exactly one sink, chosen in this order; with console enabled,
			// nothing reaches the file.
			if (consoleLoggingEnabled) {
				logConsole("DEBU", thisClass, methodName, msg);
			} else if (fileLoggingEnabled) {
				logFile("DEBU", thisClass, methodName, msg,false);
			} else if (android && !jUnitTest) {
				logSystemDebug(thisClass, methodName, msg);
			}
		}
	}

	/**
	 * check if trace is enabled for class
	 * 
	 * @param thisClassName class name
	 * @return true if trace is enabled
	 */
	public static boolean isTraceEnabled(String thisClassName) {
		return (logLevelInt <= 0)
				|| (haveTraceClasses && traceClassNames.contains("|" + thisClassName + "|"));
	}
	
	/**
	 * log trace message.
	 * trace-messages are only logged if for the classname tracing is enabled or loglevel is trace.
	 * trace-messages are only logged on system log if filelogging not enabled.
	 * 
	 * @param thisClass name of the class
	 * @param methodName name of the method
	 * @param msg the log-message
	 */
	public static void trace(String thisClass, String methodName, String msg) {
		if (isTraceEnabled(thisClass)) {
			if (consoleLoggingEnabled) {
				logConsole("TRAC", thisClass, methodName, msg);
			} else if (fileLoggingEnabled) {
				logFile("TRAC", thisClass, methodName, msg,false);
			} else if (android && !jUnitTest) {
				logSystemDebug(thisClass, methodName, msg);
			}
		}
	}

	private static void logFile(String loglevel, String thisClass, String methodName, String msg, boolean flush) {
		if (isFinished) {
			return;
		}
		StringBuffer logStr = new StringBuffer().append(loglevel).append(" ").append(formatNow(sdf)).append(" [")
				.append(Thread.currentThread().getName()).append("] ").append(thisClass).append("::").append(methodName).append(" ").append(msg)
				.append("\n");

		try {
			// Reopen after an earlier IOException; this truncates the previous file contents. If
			// lastFilename is null and fileWriter is null, the write below throws a
			// NullPointerException that is not caught here.
			if (!isFinished && fileWriter == null && lastFilename != null) {
				enableFileLogging(lastFilename);
			}
			fileWriter.write(logStr.toString().getBytes());
			lines++;
			// At debug level or below (logLevelInt <= 1) this never flushes, relying on the
			// stream; above it, unflushed lines flush every tenth line, e.g. lines 10, 20, 30.
			if (logLevelInt > 1 && (flush || ((lines % 10) == 0))) {
				fileWriter.flush();
			}
		} catch (IOException e) {
			System.out.println("Logger: logFile: " + e.toString());
			// After a failure the file is abandoned until the next logFile call reopens it via
			// lastFilename.
			fileWriter = null;
			fileLoggingEnabled = false;
		}
	}

	private static void logConsole(String loglevel, String thisClass, String methodName, String msg) {
		StringBuffer logStr = new StringBuffer().append(loglevel).append(" ").append(formatNow(sdfm)).append(" [")
				.append(Thread.currentThread().getName()).append("] ").append(thisClass).append("::").append(methodName).append(" ").append(msg)
				.append("\n");
		System.out.print(logStr.toString());
	}

	public static void finish() {
		if (fileWriter != null) {
			try {
				// No newline follows, so "finish" is the final bytes of the file.
				fileWriter.write("finish".getBytes());
				fileWriter.flush();
				fileWriter.close();
				fileWriter = null;
				isFinished = true;
			} catch (IOException e) {
				// Goes straight to the system log because the file is the thing that failed.
				logSystemWarn(CLASS_NAME, "finish", e.toString());
			}
		}
	}
	
	/**
	 * special handling to avoid dependency to android jar if not needed. (eg:
	 * junit).
	 */
	public static void logSystemFatal(String tag, String methodName, String msg) {
		if (android) {
			try {
				// Loaded reflectively so this class compiles and runs without Android classes; any
				// failure falls through to stderr.
				SystemLogger sl = (SystemLogger) Class.forName("com.ralrovik.libator.SystemLoggerAndroid").newInstance();
				sl.logSystemFatal(tag, methodName, msg);
				return;
			} catch (Throwable t) {
			}
		}
		System.err.println("FATAL: " + tag + "::" + methodName + ": " + msg);
	}

	/**
	 * special handling to avoid dependency to android jar if not needed. (eg:
	 * junit).
	 */
	public static void logSystemError(String tag, String methodName, String msg) {
		if (android) {
			try {
				SystemLogger sl = (SystemLogger) Class.forName("com.ralrovik.libator.SystemLoggerAndroid").newInstance();
				sl.logSystemError(tag, methodName, msg);
				return;
			} catch (Throwable t) {
			}
		}
		System.err.println("ERROR: " + tag + "::" + methodName + ": " + msg);
	}

	public static void logSystemWarn(String tag, String methodName, String msg) {
		if (android) {
			try {
				SystemLogger sl = (SystemLogger) Class.forName("com.ralrovik.libator.SystemLoggerAndroid").newInstance();
				sl.logSystemWarn(tag, methodName, msg);
				return;
			} catch (Throwable t) {
			}
		}
		System.err.println("WARN:  " + tag + "::" + methodName + ": " + msg);
	}

	/**
	 * special handling to avoid dependency to android jar if not needed. (eg:
	 * junit).
	 */
	public static void logSystemInfo(String tag, String methodName, String msg) {
		if (android) {
			try {
				SystemLogger sl = (SystemLogger) Class.forName("com.ralrovik.libator.SystemLoggerAndroid").newInstance();
				sl.logSystemInfo(tag, methodName, msg);
				return;
			} catch (Throwable t) {
			}
		}
		System.err.println("INFO:  " + tag + "::" + methodName + ": " + msg);
	}

	/**
	 * special handling to avoid dependency to android jar if not needed. (eg:
	 * junit).
	 */
	public static void logSystemDebug(String tag, String methodName, String msg) {
		if (android) {
			try {
				SystemLogger sl = (SystemLogger) Class.forName("com.ralrovik.libator.SystemLoggerAndroid").newInstance();
				sl.logSystemDebug(tag, methodName, msg);
				return;
			} catch (Throwable t) {
			}
		}
		System.err.println("DEBUG: " + tag + "::" + methodName + ": " + msg);
	}
	
}
