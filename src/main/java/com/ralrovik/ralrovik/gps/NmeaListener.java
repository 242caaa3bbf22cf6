/*
 * Receives NMEA sentences from Android's OnNmeaMessageListener callback. Each sentence goes to
 * NmeaModule when one exists, then to the shared NmeaPosition parser together with the service
 * used for broadcasts. When "gps.logNMEA" is on, the sentence is also appended to a log file. That
 * file is opened lazily, only if "gpx.allowed" is also on; it is created under a gpxlogs folder of
 * the data dir, named after the current time, and kept open for later sentences.
 */
package com.ralrovik.ralrovik.gps;

import android.location.OnNmeaMessageListener;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.modules.NmeaModule;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Listener for nmea messages
 * register via service
 *
 */
public class NmeaListener implements OnNmeaMessageListener, RalroVikConfigKeys {

	private static final String CLASS_NAME = NmeaListener.class.getName();

	private GpsServiceAndroid service;

	/** writer for nmea log */
	private FileWriter filewriter=null;


	public NmeaListener(GpsServiceAndroid service) {
		super();
		this.service = service;
	}

	public void onNmeaReceived(long timestamp, String nmea) {
		if (Logger.isInfoEnabled() && Logger.isTraceEnabled(CLASS_NAME)) {
			Logger.trace(CLASS_NAME, "onNmeaReceived", "nmea: "+nmea);
		}

		// send nmea string to module
		if(NmeaModule.getInstance()!=null) {
			NmeaModule.getInstance().addNmea(nmea);
		}
		NmeaPosition.getInstance().parseNmea(nmea, service);

		// write to nmea file
		if(ConfigurationAndroid.getInstance().getBooleanValue("gps.logNMEA", false) && openFile()) {
			try {
				filewriter.write(nmea);
				// Flushes after every sentence so the data reaches the file without relying on a
				// close.
				filewriter.flush();
			} catch (IOException e) {
				Logger.info(CLASS_NAME, "onNmeaReceived", e.toString());
			}
		}
	}

	/**
	 * Synchronized so concurrent callbacks cannot create two writers; returns false whenever
	 * "gpx.allowed" is off, even if a writer is already open.
	 */
	private synchronized boolean openFile() {
		if(!RalroVikFactory.getInstance().getConfig().getBooleanValue("gpx.allowed", false)) return false;

		if(filewriter==null) {
			String datadir = RalroVikFactory.getInstance().getConfig().getValue("ator.dataDir");
			// "NONE_VALUE" is the config's marker for an unset data dir; the writer then stays
			// null, so every later sentence repeats the warning and the toast.
			if(datadir!=null && !datadir.equals("NONE_VALUE")) {
					String directory = datadir+File.separatorChar+"gpxlogs";
					File dir=new File(directory);
					if(!dir.isDirectory()) {
						dir.mkdirs();
					}
					// The name is the current time as yyyyMMddHHmmss plus ".nmea", so each opening
					// creates a new file.
					String filename = directory + File.separatorChar + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".nmea";

					Logger.info(CLASS_NAME, "openFile", "filename: "+filename);
					try {
						// On IOException the writer stays null and the next sentence tries again.
						filewriter=new FileWriter(filename);
					} catch (IOException e) {
						Logger.warn(CLASS_NAME, "openFile", "could not open filename: "+filename);
					}
			} else {
				Logger.warn(CLASS_NAME, "openFile", "could not get datadir: "+datadir);
				GUI.makeToast(RalroVikText.getText(RalroVikText.NO_DATA_DIR));
			}
		}
		return (filewriter!=null);
	}

    @Override
    public void onNmeaMessage(String message, long timestamp) {
		// Reorders the arguments to match onNmeaReceived.
		onNmeaReceived(timestamp, message);
    }
}
