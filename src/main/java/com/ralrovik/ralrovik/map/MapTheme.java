/*
 * Supplies the render-theme XML and resource path prefix to mapsforge, both taken from Util's
 * configured theme. Whenever no usable stream results, the built-in OSMARENDER theme is used
 * instead.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.libator.Logger;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

class MapTheme extends MapThemeMapsforge implements XmlRenderTheme {

	private static final String CLASS_NAME = MapTheme.class.getName();


	
	public MapTheme() {
	}

	@Override
	public String getRelativePathPrefix() {
		// Mapsforge resolves theme-relative resource paths against this prefix.
		return Util.getRenderThemePath();
	}

	@Override
	public InputStream getRenderThemeAsStream() throws FileNotFoundException {
		InputStream is = Util.getRenderThemeAsStream();
		try {

			// Util returns an in-memory stream that is empty when no theme file or resource was
			// read, so available() of 0 means nothing was found.
			if (is == null || is.available() ==0) {
				return InternalRenderTheme.OSMARENDER.getRenderThemeAsStream();
			} else {
				return is;
			}
		} catch (Throwable e) {
			Logger.warn(CLASS_NAME, "getRenderThemeAsStream", e);
			return InternalRenderTheme.OSMARENDER.getRenderThemeAsStream();
		}
	}

	/**
	 * Menu callbacks are ignored.
	 */
	@Override
	public void setMenuCallback(XmlRenderThemeMenuCallback callback) {
	}

}
