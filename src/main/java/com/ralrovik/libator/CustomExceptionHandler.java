package com.ralrovik.libator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Date;

/**
 * Custom Exception Handler for Android/Java
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	/** 
	 * classes own name for logging 
	 */
	private static final String CLASS_NAME = CustomExceptionHandler.class.getName();
	
	/** 
	 * Default Exception Handler 
	 */
	private Thread.UncaughtExceptionHandler defaultUEH = null;
	
	/** 
	 * URL given on construction (not used for reporting)
	 */
	private String url = null;
	
	/** 
	 * Name of the application
	 */
	private String appname = null;

	/**
	 * Create custom exception handler which protocolls uncaught exceptions to file
	 * @param appname ... name of the app
	 */
	public CustomExceptionHandler(final String appname) {
		this.appname = appname;
		// Keeps the previously installed handler to pass uncaught exceptions on to; if that
		// handler is itself a CustomExceptionHandler, its own previous handler is taken instead,
		// so the same exception is not reported twice.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		} else {
			defaultUEH = ((CustomExceptionHandler) Thread.getDefaultUncaughtExceptionHandler()).defaultUEH;
		}
	}

	/**
	 * Create custom exception handler which protocolls uncaught exceptions to file
	 * @param appname ... name of the app
	 * @param url ... URL stored with the handler
	 */
	public CustomExceptionHandler(final String appname, final String url) {
		this.appname = appname;
		this.url = url;
		// Same chaining rule as the one-argument constructor; url is only stored here.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		} else {
			defaultUEH = ((CustomExceptionHandler) Thread.getDefaultUncaughtExceptionHandler()).defaultUEH;
		}
	}
	
	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		// The whole body is guarded so that a failure while reporting never throws out of the
		// uncaught-exception handler itself.
		try {
			Logger.fatal(CLASS_NAME, "uncaughtException", e);
			final Date dt = new Date();
			// File name is the time to the second, e.g. 2000-01-02_03_04_05.stacktrace; two
			// crashes in the same second overwrite one file.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
			
			final StringWriter stackTrace = new StringWriter();
			final PrintWriter pw = new PrintWriter(stackTrace);
			e.printStackTrace(pw);
			final String errReport = stackTrace.toString();
			pw.close();
			
			writeToFile(errReport, sdf.format(dt)+".stacktrace"); //$NON-NLS-1$
			
			// Calling the previous handler last keeps its usual behaviour after the report file is
			// written.
			if (defaultUEH != null) {
				defaultUEH.uncaughtException(t, e);
			}
		} catch (Throwable t1) {
			Logger.fatal(CLASS_NAME, "uncaughtException", t1);
		}
	}

	/**
	 * Write stacktrace to external storage
	 * @param report ... report from exception
	 * @param filename ... name of the report file
	 */
  private void writeToFile(final String report, final String filename) {
    // try to write report to possibly available storage
  	final List<String> dirs = appname != null ? Configuration.getPossibleDataDirectories(new String[] { "ator", appname}, null) : Configuration.getPossibleDataDirectories(new String[] { "ator" }, null); //$NON-NLS-1$
  	// Tries each candidate directory in order and stops at the first successful write, so at most
  	// one report file is made.
  	for (final String dirname : dirs) {
	    try {
		  	final File dir = new File(dirname);
		  	if (dir.isDirectory()) {
		      final BufferedWriter bos = new BufferedWriter(new FileWriter(dirname + File.separatorChar + filename));
		    	bos.write(report);
		      bos.flush();
			    bos.close();
			    Logger.warn(CLASS_NAME, "writeToFile", "stacktrace written to: "+dirname+File.separatorChar+filename); ////$NON-NLS-1$ //$NON-NLS-2$
			    // If no directory exists or every write fails, the report is only in the log.
			    return;
		  	}
		  } catch (Exception e) {
			  Logger.warn(CLASS_NAME, "writeToFile", e);
		  }
  	}
  }
}
