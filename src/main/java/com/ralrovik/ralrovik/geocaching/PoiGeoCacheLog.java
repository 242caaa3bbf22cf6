/*
 * Holds one log text for a geocache, with a numeric identifier that defaults to 0 and a link to
 * its cache.
 */
package com.ralrovik.ralrovik.geocaching;

import java.io.Serializable;

public class PoiGeoCacheLog implements Serializable {
	private static final long serialVersionUID = 1L;

	long identifier = 0;
	String text;
	PoiGeoCache cache;

	public PoiGeoCacheLog(PoiGeoCache cache_p, String text_p) {
		cache = cache_p;
		text = text_p;
	}

	public String getText() {
		return text;
	}
	public void setText(String text_p) {
		text = text_p;
	}

	public void setCache(PoiGeoCache geoCache_p){
		cache = geoCache_p;
	}
	/**
	 * Returns null when no cache is linked; otherwise returns the cache's identifier.
	 */
	public String getCacheId(){
		if(cache == null){
			return null;
		}
		return cache.getIdentifier();
	}

	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}
}
