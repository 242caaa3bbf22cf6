package com.ralrovik.libator;

import java.util.Vector;

/**
 * Class to access commonly used GUI-functions
 */
public class GUI {
	/**
	 * Enumeration to determine how long a toast should be displayed.
	 */
	public enum ToastLength { SHORT, LONG }

	/**
	 * classes own name for logging 
	 */
	private static final String CLASS_NAME = GUI.class.getName();

	/**
	 * Abstract superclass containing the logic for the current system platform
	 */
	private static SystemGUI systemGUI = null;
	
	/**
	 * Determine the currently used GUI implementation specifically for the current
	 * platform
	 */
	static {
		// Implementation is picked by platform and loaded by name, so only the matching GUI
		// classes need to be present.
		boolean isAndroid = Logger.isAndroid();
	  if (isAndroid) {
	    // try to hook up other class based on Android
	  	try { 
	  		systemGUI = (SystemGUI)Class.forName("com.ralrovik.libator.SystemGUIAndroid").newInstance(); //$NON-NLS-1$
	  	} catch (final Throwable t) {
	  		// ignore
	  	}
	  } else {
	    // try Java configuration
	  	try { 
	  		systemGUI = (SystemGUI)Class.forName("com.ralrovik.libator.SystemGUISwing").newInstance(); //$NON-NLS-1$
	  	} catch (final Throwable t) {
	  		// ignore
	  	}
	  }
	  if (systemGUI == null) {
	  	// Without an implementation every method below only logs its message.
	  	Logger.fatal(CLASS_NAME, "static", "Could not find GUI-Class for system"); //$NON-NLS-1$ //$NON-NLS-2$
	  }
	}
	
	/**
	 * Show temporal message to user (long duration)
	 * @param message ... text to show to the user
	 */
	public static void makeToast(final String message) {
		if (systemGUI != null) {
			// The one-argument form always uses the long display time.
			systemGUI.makeToast(message, ToastLength.LONG);
		} else {
			Logger.info(CLASS_NAME, "makeToast", message); //$NON-NLS-1$
		}
	}

	/**
	 * Show temporal message to user
	 * @param message ... text to show to the user
	 * @param length ... ToastLength determining how long the toast is displayed
	 */
	public static void makeToast(final String message, final ToastLength length) {
		if (systemGUI != null) {
			systemGUI.makeToast(message, length);
		} else {
			Logger.info(CLASS_NAME, "makeToast", message); //$NON-NLS-1$
		}
	}

	/**
	 * Show permanent information to the user (dialog needs confirmation)
	 * @param message ... text to show to the user
	 */
	public static void showInformation(final String message) {
		if (systemGUI != null) {
			systemGUI.showInformation(message);
		} else {
			Logger.info(CLASS_NAME, "showInformation", message); //$NON-NLS-1$
		}
	}

	/**
	 * Let user select one string from a number of alternative strings
	 * @param items ... alternatives to show to the user
	 * @return the selected alternative
	 */
	public static String selectString(Vector<String> items) {
		if (systemGUI != null) {
			return systemGUI.selectString(items);
		} else {
			Logger.info(CLASS_NAME, "select", items.toString()); //$NON-NLS-1$
		}
		// Without a GUI implementation this fixed text is returned instead of a selection, so
		// callers cannot tell it from a real choice.
		return "not implemented yet"; //$NON-NLS-1$
	}
}
