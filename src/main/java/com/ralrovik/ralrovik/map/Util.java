package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Helpers that locate render themes under dataDir/map/themes and add up the image queue sizes.
 */
public class Util implements RalroVikConfigKeys {
	private final static String CLASS_NAME = Util.class.getName();
	public final static String MAP_THEMES_DEFAULT = "Tiramisu_3_0_2";
	public final static String MAP_DIR = "map";
	public final static String MAP_THEMES_DIR = "themes";

	/**
	 * determine the real render-theme for the current defined render-theme.
	 * 
	 * @return Name of the current render-theme
	 */
	public static String getRenderTheme() {
		String filename = getRenderThemeFilename();
		Logger.info(CLASS_NAME, "getRenderTheme", "filename " + filename);
		// The configured name is returned only when its xml file is readable. Otherwise the
		// bundled default name is returned.
		if (new File(filename).canRead()) {
			Configuration cfg = RalroVikFactory.getInstance().getConfig();
			return cfg.getValue("map.render.theme", "osmarender");
		} else {
			return MAP_THEMES_DEFAULT;
		}
	}

	/**
	 * returns all themes that may be used: MAP_THEMES_DEFAULT, osmarender and
	 * the downloaded themes.
	 * 
	 * @return vector of names
	 */
	public static Vector<String> getAllRenderThemes() {
		Vector<String> themes = getRenderThemes();
		// The built-in names go to index 0 and 1, ahead of downloaded themes. A downloaded folder
		// with the same name appears twice.
		themes.add(0, MAP_THEMES_DEFAULT);
		themes.add(1, "osmarender");

		return themes;
	}

	/**
	 * returns all downloaded render-themes found in directory
	 * data/map/themes. A theme will only be returned, if the readable
	 * themefile xxx.xml is found in the theme-directory.
	 * 
	 * @return vector of names
	 */
	public static Vector<String> getRenderThemes() {
		Vector<String> themes = new Vector<String>();

		String themesDirname = getRenderThemesPath();
		// get list of all themes
		File dir = new File(themesDirname);
		File[] files = dir.listFiles();
		// listFiles gives null when the directory is missing or unreadable, and then the list is
		// empty.
		if (files == null) {
			return themes;
		}

		for (int i = 0; i < files.length; i++) {
			// Only subdirectories count, and only when they hold a readable <name>/<name>.xml.
			if (files[i].isDirectory()) {
				String fname = files[i].getName();
				String fnameOut = getRenderThemeFilename(fname);
				boolean found = new File(fnameOut).canRead();
				if (found) {
					Logger.info(CLASS_NAME, "getRenderThemes", "found theme: " + fname);
					themes.add(fname);
				} else {
					Logger.warn(CLASS_NAME, "getRenderThemes", "theme-file not found: " + fname);
				}
			}
		}
		return themes;
	}

	/**
	 * returns the filepath + theme-name + filename for a given theme-name.
	 * 
	 * @param theme
	 *            downloaded name of theme.
	 */
	public static String getRenderThemeFilename(String theme) {
		// Example: theme "Foo" gives <dataDir>/map/themes/Foo/Foo.xml. getRenderThemesPath already
		// ends with a separator.
		String fnameOut = getRenderThemesPath() + theme + File.separatorChar + theme + ".xml";
		return fnameOut;
	}

	/**
	 * get full string of filename of current render-theme.
	 * 
	 * @return filename of render-theme.
	 */
	public static String getRenderThemeFilename() {
		Configuration cfg = RalroVikFactory.getInstance().getConfig();
		String theme = cfg.getValue("map.render.theme", "osmarender");
		// Same layout as getRenderThemeFilename(String), using the configured theme with
		// "osmarender" as default.
		String fnameOut = getRenderThemesPath() + theme + File.separatorChar + theme + ".xml";
		return fnameOut;
	}

	/**
	 * returns the path to directory where downloaded render-themes are stored.
	 * 
	 * @return full path.
	 */
	public static String getRenderThemesPath() {
		Configuration cfg = RalroVikFactory.getInstance().getConfig();
		return cfg.getDataDir() + File.separatorChar + MAP_DIR + File.separatorChar + MAP_THEMES_DIR + File.separatorChar;
	}

	/**
	 * returns the directory name and /%rendertheme%/ as a basedir for
	 * rendering-files, which awaits this structure in the paths in this
	 * directory.
	 * 
	 * fallback is always /Tiramisu_3_0_2/ if no other valid theme is found.
	 * 
	 * @return os-dependent directory name with trailing slash.
	 */
	public static String getRenderThemePath() {
		Configuration cfg = RalroVikFactory.getInstance().getConfig();
		String theme = cfg.getValue("map.render.theme", "osmarender");
		String fnameOut = getRenderThemeFilename();

		Logger.info(CLASS_NAME, "getRenderThemePath", "theme " + theme + " filename " + fnameOut);

		if (new File(fnameOut).canRead()) {
			return getRenderThemesPath() + theme + File.separatorChar;
		} else {
			// return last fallback, fail in any case.
			Logger.info(CLASS_NAME, "getRenderThemePath", "no theme found, using " + Util.MAP_THEMES_DEFAULT);
			// This fallback is a classpath-style path with forward slashes, not a file path. It
			// matches the resource read in getRenderThemeAsStream.
			return "/" + Util.MAP_THEMES_DEFAULT + "/";
		}
	}

	/**
	 * returns the InputStream of the xml file
	 * 
	 * @throws FileNotFoundException
	 */
	public static InputStream getRenderThemeAsStream() throws FileNotFoundException {
		// The whole file is copied into memory, so the returned stream is never null. If nothing
		// was read it is empty, and MapTheme takes that as missing.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] rtfbuffer = new byte[4096];
		int read;
		try {
			String fnameOut = getRenderThemeFilename();

			Logger.info(CLASS_NAME, "getRenderThemeAsStream", "filename " + fnameOut);

			File f = new File(fnameOut);
			if (f.canRead()) {
				FileInputStream is;

				is = new FileInputStream(f);

				while ((read = is.read(rtfbuffer)) > 0) {
					buffer.write(rtfbuffer, 0, read);
				}
				is.close();
			} else {
				// return last fallback, fail in any case.
				Logger.info(CLASS_NAME, "getRenderThemeAsStream", "no theme found, using " + MAP_THEMES_DEFAULT + " "
						+ Util.class.getResource("/" + MAP_THEMES_DEFAULT + File.separatorChar + MAP_THEMES_DEFAULT + ".xml"));

				// The bundled default theme at the classpath root.
				InputStream is = Util.class.getResourceAsStream("/" + MAP_THEMES_DEFAULT + File.separatorChar + MAP_THEMES_DEFAULT
						+ ".xml");

				if (is != null) {
					while ((read = is.read(rtfbuffer)) > 0)
						buffer.write(rtfbuffer, 0, read);
					is.close();
				} else
					Logger.warn(CLASS_NAME, "getRenderThemeAsStream", "could not find stream: /" + MAP_THEMES_DEFAULT
							+ File.separatorChar + MAP_THEMES_DEFAULT + ".xml");
			}
		} catch (Exception e) {
			// After an error, whatever was already buffered is still returned.
			Logger.warn(CLASS_NAME, "getRenderThemeAsStream", e);
		}

		Logger.debug(CLASS_NAME, "getRenderThemeAsStream", "size: " + buffer.toByteArray().length);
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	/**
	 * Adds the fetch, store and render queues. A service that does not exist yet counts as zero.
	 */
	public static int getImagesInQueues() {
		int size = MapImageFetcher.getInstance().getFetchSize();
		if (RalroVikFactory.getInstance().getMapImageDatabaseService() != null) {
			size += RalroVikFactory.getInstance().getMapImageDatabaseService().getStoreSize();
		}
		if (RalroVikFactory.getInstance().getMapImageRenderer() != null) {
			size += RalroVikFactory.getInstance().getMapImageRenderer().getRenderSize();
		}
		return size;
	}

	/**
	 * returns if the max. allowed size of all queues is reached.
	 */
	public static boolean isImageQueueFull() {
		// Default limit 20. Reaching the limit counts as full, so with 20 the queues accept at
		// most 20 images.
		int maxQueueSize = (int) RalroVikFactory.getInstance().getConfig().getLongValue("map.maxImageQueueSize", 20);

		return getImagesInQueues() >= maxQueueSize;
	}

}
