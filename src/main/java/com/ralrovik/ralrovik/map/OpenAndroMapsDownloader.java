/*
 * Downloads a zipped map archive over HTTP and unpacks its .map entries into the configured render
 * maps directory. downloadMap creates an instance, and its constructor starts a background thread
 * at once. run builds the URL from the configured base (this default when unset) plus the name
 * plus ".zip" and calls downloadURL. Each map entry is first written to a .tmp file and then
 * renamed, so a partly written file never carries the final name. Failures are logged; nothing is
 * reported back to the caller of downloadMap.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.config.RalroVikConfiguration;
import com.ralrovik.libator.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OpenAndroMapsDownloader implements Runnable {
	private static final String CLASS_NAME = OpenAndroMapsDownloader.class.getName();

	private static final String ANDROPEN_MAPS_URL = "http://www.openandromaps.org/maps/";

	/**
	 * Timeout for Connection.
	 */
	private final static int timeout = 15000; // Timeout in ms.

	private String mapName;

	/**
	 * Each instance starts exactly one thread, so each call to downloadMap runs one download.
	 */
	private OpenAndroMapsDownloader(String mapName) {
		this.mapName = mapName;
		new Thread(this).start();
	}

	/**
	 * downloads the given map. The map is directly stored in the render
	 * directory.
	 * 
	 * @param name
	 *            the basename of the map (without .map or .zip)
	 */
	public static void downloadMap(String name) {
		new OpenAndroMapsDownloader(name);
	}

	/**
	 * downloads the file of the given url
	 */

	private static void downloadURL(String urlString) throws IOException {
		URL url;
		try {
			// A malformed URL is logged and the download is skipped.
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Logger.warn(CLASS_NAME, "downloadURL", e.toString());
			return;
		}

		URLConnection con;
		InputStream inputStream = null;
		try {
			Logger.warn(CLASS_NAME, "downloadURL", "try to download: " + urlString);
			con = url.openConnection();
			// 15000 ms applies both to connecting and to each read on this connection.
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);

			if (con instanceof HttpURLConnection) {
				HttpURLConnection huc = (HttpURLConnection) con;
				int rcode = huc.getResponseCode();
				Logger.warn(CLASS_NAME, "downloadURL", "returncode: " + rcode);
				// Covers 301, 302, 303, 307 and 308 and follows one hop only. Without a Location
				// header, the original response body is read.
				if (rcode == 307 || rcode == 301 || rcode == HttpURLConnection.HTTP_MOVED_TEMP || rcode == HttpURLConnection.HTTP_SEE_OTHER || rcode == 308) {
					String newPath = con.getHeaderField("Location");
					if (newPath != null) {
						Logger.warn(CLASS_NAME, "downloadURL", "redirect to: " + newPath);
						URL url2 = new URL(newPath);
						con = url2.openConnection();
					}
				}
			}
			inputStream = new BufferedInputStream(con.getInputStream());
			BufferedOutputStream fileoutStream;

			// check if render-dir exists. if not: create.
			String mapsDir = RalroVikConfiguration.getRenderMapsDir();
			File dir = new File(mapsDir);
			// Creates the directory and any missing parents; an existing directory is left as is.
			dir.mkdirs();

			ZipInputStream in = new ZipInputStream(inputStream);

			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// Only entries whose names end in ".map" are extracted; all others are skipped.
				if (e.getName().endsWith(".map")) {
					Logger.warn(CLASS_NAME, "downloadURL", "map found: " + e.getName());
				} else {
					continue;
				}

				// entries must not point outside of the maps directory
				if (e.getName().contains("..")) {
					Logger.warn(CLASS_NAME, "downloadURL", "invalid entry skipped: " + e.getName());
					continue;
				}

				// save as temp. file
				String fnameOut = mapsDir + File.separatorChar + e.getName() + ".tmp";
				// For entry "alps.map" this writes "<mapsDir>/alps.map.tmp".
				fileoutStream = new BufferedOutputStream(new FileOutputStream(fnameOut));

				byte[] buf = new byte[4096];
				// ZipInputStream returns -1 at the end of the current entry, so this copies one
				// entry only.
				for (int r; (r = in.read(buf)) != -1;)
					fileoutStream.write(buf, 0, r);

				// close temp. file
				fileoutStream.close();

				// rename temp. file to real file.
				File tmpFile = new File(fnameOut);
				// The rename happens only after the temp file is closed, so the final file is
				// complete once it appears.
				tmpFile.renameTo(new File(mapsDir + File.separatorChar + e.getName()));

				Logger.warn(CLASS_NAME, "downloadURL", "map installed: " + e.getName());
			}

			in.close();
		} catch (IOException e) {
			Logger.warn(CLASS_NAME, "downloadURL", e.toString() + " " + urlString);
			Logger.info(CLASS_NAME, "downloadURL", e);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	@Override
	public void run() {
		// For name "Alps", the result is the base followed by "Alps.zip"; the base must end with a
		// separator.
		String url = RalroVikConfiguration.getInstance().getValue(RalroVikConfiguration.CONFIG_MAP_OPENANDROMAPS_URL, ANDROPEN_MAPS_URL) + this.mapName + ".zip";
		try {
			downloadURL(url);
		} catch (IOException e) {
			Logger.warn(CLASS_NAME, "run", e.toString() + " " + url);
		}
	}

	/**
	 * Does nothing; a started download runs until run returns.
	 */
	public void finish() {

	}

}
