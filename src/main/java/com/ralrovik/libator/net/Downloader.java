/*
 * Fetches a URL into a local file, optionally gunzipping the stream, either on its own thread or
 * synchronously inside the constructor. The body is written to a sibling file ending in .tmp,
 * which then replaces the target by delete and rename, and the outcome is shown to the user
 * through GUI messages. Errors are logged and reported rather than thrown.
 */
package com.ralrovik.libator.net;

import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.Text;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class Downloader extends Thread {
	private static final String CLASS_NAME = Downloader.class.getCanonicalName();
	/**
	 * Milliseconds, applied to both the connect and the read timeout.
	 */
	int timeout = 15000;
	String url;
	String filename;
	boolean useGzip = false;

	public Downloader(String u, String f, boolean background, boolean useGzip) {
		url = u;
		filename = f;

		this.useGzip = useGzip;

		// With background false the whole download runs before the constructor returns, on the
		// caller's thread.
		if (background)
			start();
		else
			downloadURL(url, filename, useGzip);
	}

	private void downloadURL(String u, String f, boolean isGzip) {
		URL url;
		try {
			url = new URL(u);
		} catch (Throwable e) {
			Logger.warn(CLASS_NAME, "downloadURL", e.toString());
			return;
		}

		try {
			Logger.warn(CLASS_NAME, "downloadURL", "try to download: " + u);
			URLConnection urlCon = url.openConnection();

			urlCon.setConnectTimeout(timeout);
			urlCon.setReadTimeout(timeout);

			if (urlCon instanceof HttpURLConnection) {
				HttpURLConnection hu = (HttpURLConnection) urlCon;
				int rc = hu.getResponseCode();
				Logger.warn(CLASS_NAME, "downloadURL", "returncode: " + rc);

				// A single Location hop is followed; the new connection's status is not checked
				// again.
				if (rc == HttpURLConnection.HTTP_MOVED_PERM || rc == HttpURLConnection.HTTP_MOVED_TEMP
						|| rc == HttpURLConnection.HTTP_SEE_OTHER || rc == 307 || rc == 308) {
					String loc = urlCon.getHeaderField("Location");
					if (loc != null) {
						Logger.warn(CLASS_NAME, "downloadURL",
								"redirect to: " + loc);
						urlCon = new URL(loc).openConnection();
					}
				}
			}

			Logger.warn(CLASS_NAME, "downloadURL",
					"content-length: " + urlCon.getContentLength());

			try (InputStream is = new BufferedInputStream(
					urlCon.getInputStream())) {

				InputStream inFile = null;
				if (isGzip)
					inFile = new GZIPInputStream(is);
				else
					inFile = is;

				File file = new File(f);

				new File(file.getAbsolutePath()).mkdirs();

				// Writing to the .tmp file first means an exception while copying leaves an
				// existing target file untouched.
				String tmpF = f + ".tmp";
				new File(tmpF).delete();

				try (OutputStream out = new BufferedOutputStream(
						new FileOutputStream(tmpF))) {
					byte[] buf = new byte[4096];
					int rd = 0;
					int cnt = 0;

					// read returns -1 at end of stream, which ends the loop; cnt only feeds the
					// debug log.
					while ((rd = inFile.read(buf)) > 0) {
						out.write(buf, 0, rd);
						cnt += rd;
						Logger.debug(CLASS_NAME, "downloadURL",
								"read: " + rd + "/" + cnt);
					}

				}
				
				// The target is removed first because File.renameTo can fail when the destination
				// already exists.
				new File(f).delete();
				
				if (!new File(tmpF).renameTo(new File(f))) {
					Logger.warn(CLASS_NAME, "downloadURL","could not rename " + tmpF + " to " + f);
					GUI.showInformation(Text.getText(Text.LIBATOR_RENAME_FAILD) + f);
				} else
					GUI.showInformation(Text.getText(Text.LIBATOR_PLEASE_RESTART));
			}

		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "downloadURL", e.toString() + " " + u);
			Logger.info(CLASS_NAME, "downloadURL", e);
			GUI.showInformation(Text.getText(Text.LIBATOR_DOWNLOAD_FAILED)
					+ "\n" + u);
		}

	}

	/**
	 * Catches Throwable so that errors escaping the Exception handler inside downloadURL are still
	 * logged and reported.
	 */
	@Override
	public void run() {
		Logger.info(CLASS_NAME, "run", "start");
		
		try {
			downloadURL(url, filename, useGzip);
		} catch (Throwable e) {
			Logger.warn(CLASS_NAME, "run", e.toString() + " " + url, e);
			GUI.showInformation(Text.getText(Text.LIBATOR_DOWNLOAD_FAILED));
		}
		Logger.info(CLASS_NAME, "run", "end");
	}
}
