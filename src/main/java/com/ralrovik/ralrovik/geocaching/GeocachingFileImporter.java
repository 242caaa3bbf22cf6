/*
 * Imports cache files that were copied into the import directory under the data directory. The
 * singleton's constructor schedules a single run ten seconds later. That run parses each plain
 * file as GPX and then moves the file into an "old" subdirectory.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class checks the import directory shortly after creation for new files
 * to import. So, one could copy cache data via USB to a mobile telephone.
 * 
 */
public class GeocachingFileImporter implements Runnable {

	private static final String CLASS_NAME = GeocachingFileImporter.class
			.getName();

	private static GeocachingFileImporter INSTANCE = null;

	/**
	 * @return the single instance of this class.
	 */
	public static synchronized GeocachingFileImporter getInstance() {
		// Creation is synchronized, so only one instance and one scheduled scan can exist.
		if (INSTANCE == null) {
			INSTANCE = new GeocachingFileImporter();
		}
		return INSTANCE;
	}

	/**
	 * Constructor, schedules the import 10 seconds later.
	 */
	private GeocachingFileImporter() {
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		// The scan runs once, with no repeat, ten seconds after the first getInstance call.
		scheduler.schedule(this, 10, TimeUnit.SECONDS);
	}

	@Override
	public void run() {

		try {
			if (Configuration.getDataDir() != null) {

				RalroVikFactory.getInstance().getConfig();

				String importName = Configuration.getDataDir()
						+ File.separatorChar + "poi" + File.separatorChar
						+ "import";
				File importDir = new File(importName);

				// subdir for already imported files
				(new File(importName + File.separatorChar + "old")).mkdirs();

				for (File newFile : importDir.listFiles()) {
					// The "old" subdirectory is skipped here, so files that were already imported
					// are not parsed again.
					if (!newFile.isDirectory()) {
						File importFile = new File(importName
								+ File.separatorChar + newFile.getName());
						FileInputStream input = new FileInputStream(importFile);
						// The whole file is read into a buffer sized from its length and passed to
						// the GPX parser as bytes.
						byte[] read = new byte[(int) importFile.length()];
						input.read(read);
						input.close();

						OpencachingDeLoader.getInstance().parseGPX(read);

						// For example, import/a.gpx becomes import/old/a.gpx.
						importFile.renameTo(new File(importName
								+ File.separatorChar + "old"
								+ File.separatorChar + newFile.getName()));

						Logger.info(CLASS_NAME, "run",
								"file imported: " + importFile);

						RalroVikApp.makeToast("File imported: " + importFile);
					}

				}

			} else {
				Logger.debug(CLASS_NAME, "run", "dataDir dir not found");
			}

		} catch (Throwable e) {
			// Any failure, including one while parsing, ends the whole scan, and files not yet
			// reached stay in the import directory.
			Logger.warn(CLASS_NAME, "run", e);
		}
		Logger.debug(CLASS_NAME, "run", "end");
	}
}
