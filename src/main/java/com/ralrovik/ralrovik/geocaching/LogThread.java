package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * A background thread for log handling, as the GUI may not be blocked.
 * 
 */
class LogThread implements Runnable, RalroVikConfigKeys {

	private static final String CLASS_NAME = LogThread.class.getName();

	String id;
	int type;
	long date;
	String comment;

	public LogThread(String idIn, int typeIn, long dateIn, String commentIn) {

		this.id = idIn;
		this.type = typeIn;
		this.date = dateIn;
		this.comment = commentIn;

	}

	@Override
	public void run() {

		String urlString = ConfigurationAndroid.getInstance().getValue(
				"geocaching.com.waypointLogUrl",
				"https://api.groundspeak.com/LiveV6/Geocaching.svc/CreateFieldNoteAndPublish");

		// Staging replaces the whole URL, including any configured waypointLogUrl.
		if (ConfigurationAndroid.getInstance().getBooleanValue(
				"geocaching.com.staging", false)) {
			urlString = GeocachingComOauth.STAGING_URL_PREFIX
					+ "/CreateFieldNoteAndPublish";
		}
		
		urlString=urlString+"?format=json";

		Logger.info(CLASS_NAME, "run", "try to send log to: " + urlString);

		/*
		 * Payload: {
		 * "AccessToken":"<token>",
		 * "CacheCode":"GC200AD",
		 * "WptLogTypeId":2,
		 * "UTCDateLogged":"\/Date(1335457126000)\/",
		 * "Note":"bff",
		 * "PromoteToLog":true,
		 * }
		 */

		Logger.debug(CLASS_NAME, "run", "before POST");

		// Only the note is escaped with JSONObject.quote; the cache code and token are inserted
		// raw, and the trailing comma after PromoteToLog is sent as is.
		String payload = "{\n"
				+

				"\"AccessToken\":\""
				+ ConfigurationAndroid.getInstance().getValue(
						"geocaching.com.accessToken", "") + "\",\n"
				+

				"\"CacheCode\":\"" + this.id + "\",\n" +

				"\"WptLogTypeId\":" + this.type + ",\n" +

				"\"UTCDateLogged\":\"\\/Date(" + this.date + ")\\/\",\n" +

				"\"Note\":" + JSONObject.quote(this.comment) + ",\n"
				+

				"\"PromoteToLog\":true,\n" +

				"}";

		// the payload holds the access token, so it is not logged
		Logger.debug(CLASS_NAME, "run", "sending log for cache: " + this.id);

		InputStream inputStream = null;

		try {
			URLConnection con = new URL(urlString).openConnection();
			con.setConnectTimeout(GeocachingComActions.timeout);
			con.setReadTimeout(GeocachingComActions.timeout);
			con.setRequestProperty("Content-Type", "application/json");
			// Content-Length is the byte count of the UTF-8 encoded body.
			byte[] body = payload.getBytes("UTF-8");
			con.setRequestProperty("Content-Length", "" + body.length);
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();

			// Non-ASCII characters in the note are already escaped by JSONObject.quote only if
			// they are control characters; others are sent as UTF-8.
			os.write(body);
			os.close();

			if (con instanceof HttpURLConnection) {

				HttpURLConnection httpCon = (HttpURLConnection) con;
				// The response code is only logged; an error status does not stop the flow, though
				// getInputStream then throws.
				int responseCode = httpCon.getResponseCode();
				Logger.debug(CLASS_NAME, "run", "returncode: "+responseCode);
			}
			
			inputStream = con.getInputStream();

		} catch (IOException e1) {
			Logger.warn(CLASS_NAME, "run", e1);
			InformationDialog.information(
					RalroVikApp
							.getStringStatic(R.string.DISP_GEOCACHING),
					e1.toString());
			return;
		}
		
		

		ByteArrayOutputStream results = new ByteArrayOutputStream();

		if (inputStream != null) {

			try {

				// And write them to our output stream (assuming this is a
				// binary thing)
				byte[] buffer = new byte[4096];
				while (true) {
					int amountRead = inputStream.read(buffer);
					// read returns -1 at end of stream; zero is also treated as the end.
					if (amountRead <= 0) {
						break;
					}
					results.write(buffer, 0, amountRead);
				}

			} catch (IOException e) {
				Logger.warn(CLASS_NAME, "run", e);
				InformationDialog.information(
						RalroVikApp
								.getStringStatic(R.string.DISP_GEOCACHING),
						e.toString());
			} finally {
				// And make sure to close the streams, because, well, it's
				// cleaner
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ex) {
					}
				}
			}
		}

		Logger.debug(CLASS_NAME, "run", "found bytes: " + results.size());
		try {
			Logger.debug(CLASS_NAME, "run",
					"answer: " + new String(results.toByteArray(), "UTF-8"));
			// The saved message is shown only when the request succeeded.
			InformationDialog.information(
					RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
					RalroVikApp
							.getStringStatic(R.string.DISP_GEOCACHING_COM_LOG_SAVED));
		} catch (UnsupportedEncodingException e) {
			Logger.warn(CLASS_NAME, "run", e);
			InformationDialog.information(
					RalroVikApp
							.getStringStatic(R.string.DISP_GEOCACHING),
					e.toString());
		}

	}
}
