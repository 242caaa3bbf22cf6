package com.ralrovik.libator;

/**
 * Factory to get configuration or current activity
 */
public class Factory {
	/**
	 * classes own name for logging
	 */
	private static final String CLASS_NAME = Factory.class.getName();

	/**
	 * logic to determine current system
	 */
	private static SystemFactory systemFactory = null;
	
	/**
	 * Determine the currently used SystemFactory specifically for the current
	 * platform
	 */
	static {
	  // The platform implementation is loaded by name so this class compiles and loads on a
	  // platform where the other implementation's classes are absent.
	  if (Logger.isAndroid()) {
	    // try to hook up other class based on Android
	  	try {
	  		systemFactory = (SystemFactory)Class.forName("com.ralrovik.libator.SystemFactoryAndroid").newInstance(); //$NON-NLS-1$
	  	} catch (Throwable t) {
	  		Logger.warn(CLASS_NAME, "static", t); //$NON-NLS-1$
	  	}
	  } else {
	    // try Java configuration
	  	try { 
	  		systemFactory = (SystemFactory)Class.forName("com.ralrovik.libator.SystemFactoryJava").newInstance(); //$NON-NLS-1$
	  	} catch (Throwable t) {
	  		Logger.warn(CLASS_NAME, "static", t); //$NON-NLS-1$
	  	}
	  }
	  // After a failed lookup every getter below returns null, so callers must handle a null
	  // configuration, activity or context.
	  if (systemFactory == null) {
	  	Logger.warn(CLASS_NAME, "static", "Could not find Factory-Class for system");
	  }
	}

	/**
	 * @return configuration singleton
	 */
	public static Configuration getConfig() {
		if (systemFactory != null) {
			return systemFactory.getConfig();
		}
		return null;
	}
	
	/**
	 * @return main activity of the application
	 */
	public static Object getActivity() {
		if (systemFactory != null) {
			return systemFactory.getActivity();
		}
		return null;
	}

	/**
	 * @return context of the application
	 */
	public static Object getContext() {
		if (systemFactory != null) {
			return systemFactory.getContext();
		}
		return null;
	}
}
