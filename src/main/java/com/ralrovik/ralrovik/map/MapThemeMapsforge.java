/*
 * Base render theme whose getMenuCallback always returns null, so no menu callback is ever
 * supplied.
 */
package com.ralrovik.ralrovik.map;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public abstract class MapThemeMapsforge implements XmlRenderTheme {

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return null;
	}

}
