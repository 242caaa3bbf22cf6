/*
 * Models a geocache as a typed point of interest with hint, container, difficulty, terrain,
 * availability state, source, owner, found flag and logs. Numeric ratings use NaN for unknown, and
 * the string setters map null or empty input to that NaN. The map icon is chosen from the found
 * flag first, then the state, then the type. Logs are kept in memory and filled from
 * GcDatabaseAndroid on a read that finds them empty; each added log gets a back-reference to this
 * cache.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.poi.PoiIconAndroid;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.libator.Logger;

import java.util.Vector;

public class PoiGeoCache  extends PoiWithTypeDescription {
	private static final String CLASS_NAME = PoiGeoCache.class.getCanonicalName();

	private static final long serialVersionUID = 1L;
	
	public enum Source {GEOCACHING_COM,OPENCACHING_DE}
	
	protected String hint	= "";
	protected String externalUrl = "";
	protected String container		= "";
	/**
	 * NaN marks an unknown rating; test it with Float.isNaN, since NaN never equals itself.
	 */
	protected float difficulty = Float.NaN;
	protected float terrain	= Float.NaN;
	protected String state	= "";
	protected Source source = null;
	
	protected boolean foundByUser = false;
	
	protected long lastUpdateTime = 0;
	
	protected String owner = "";
	
	protected Vector<PoiGeoCacheLog> logs = new Vector<PoiGeoCacheLog>();
	/**
	 * 
	 * @param latitude_p
	 * @param longitude_p
	 * @param type_p
	 * @param name_p
	 */
	public PoiGeoCache(double latitude_p, double longitude_p,String type_p, String name_p) {
		super(latitude_p, longitude_p, type_p,name_p);
	}

	/**
	 * 
	 * @return hint
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * 
	 * @param hint_p hint
	 */
	public void setHint(String hint_p) {
		hint = hint_p;
	}
	
	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}	

	
	public String getContainer() {
		return container;
	}

	public void setContainer(String container_p) {
		container = container_p;
	}
	
	
	public float getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(float difficulty_p) {
		difficulty = difficulty_p;
	}

	/**
	 * Float.parseFloat throws NumberFormatException for text such as "abc"; "2.5" gives 2.5, and
	 * null or "" gives NaN.
	 */
	public void setDifficulty(String difficulty_p) {
		if (difficulty_p==null || difficulty_p.isEmpty()) {
			difficulty = Float.NaN;
		} else {
			difficulty = Float.parseFloat(difficulty_p);		
		}		
	}

	
	public float getTerrain() {
		return terrain;
	}

	public void setTerrain(float terrain_p) {
		terrain = terrain_p;
	}

	public void setTerrain(String terrain_p) {
		if (terrain_p==null || terrain_p.isEmpty()) {
			terrain = Float.NaN;
		} else {
			terrain = Float.parseFloat(terrain_p);			
		}		
	}
	

	/**
	 * Never returns null, so getIconType can test the text directly.
	 */
	public String getState() {
		if (state == null) {
			return "";
		}
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	public Source getSource() {
		return source;
	}

	public void setSource(Source source_p) {
		source = source_p;
	}
	
	/**
	 * Maps an ordinal back to Source: 0 gives GEOCACHING_COM and 1 gives OPENCACHING_DE. Any
	 * out-of-range value, such as 5 or -1, also gives OPENCACHING_DE.
	 */
	public void setSource(int value_p) {
		try {
			source = Source.values()[value_p];
		} catch (ArrayIndexOutOfBoundsException e) {
			source = Source.OPENCACHING_DE;
		}
	}
	
	public boolean isFoundByUser() {
		return foundByUser;
	}

	public void setFoundByUser(boolean foundByUser) {
		this.foundByUser = foundByUser;
	}
	

	@Override
	public String toString() {
		return "PoiGeocache: "+super.toString();
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	@Override
	public Bitmap getIcon() {
		return PoiIconAndroid.getInstance().getIconByType(getIconType(),"cache");
	}
	
	@Override
	public String getIconType() {	
		if (foundByUser) {
			return "CACHEFOUND";
		}
		
		String state = getState();
		// Only the text "false", in any letter case, marks the cache unavailable; an empty or any
		// other state falls through to the type.
		if (!state.isEmpty() && "false".equalsIgnoreCase(state)) {
			return "cacheUnavailable";
		}
		return getType();
	}
	
	public void clearLogs() {
		logs.clear();
	}
	
	public void addLog(PoiGeoCacheLog log_p) {
		Logger.trace(CLASS_NAME, "addLog", toString());
		Logger.trace(CLASS_NAME, "addLog", log_p.toString());
		log_p.setCache(this);
		logs.add(log_p);
	}
	
	/**
	 * An empty list triggers a database read on each call, so a cache with no stored logs reaches
	 * the database every time. Returns the live vector that addLog and clearLogs change.
	 */
	public Vector<PoiGeoCacheLog> getLogs() {
		if (logs.size() == 0) {
			Vector<PoiGeoCacheLog> tmpLogs = GcDatabaseAndroid.getInstance().getLogs(this);	
			logs.addAll(tmpLogs);
		}
		return logs;
	}


	public String getOwner() {
		return owner;
	}


	public void setOwner(String owner) {
		this.owner = owner;
	}


}
