package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.graphics.Bitmap;

/**
 * POI_WITH_TYPE
 * 
 *
 */
public class PoiWithType extends Poi {

	/** class name for logging */
	private static final String CLASS_NAME = PoiWithType.class.getName();

	/** serial version id */
	private static final long serialVersionUID = 1L;

	/** extension - type */
	protected String type = "";

	/**
	 * constructor with given position
	 * 
	 * @param lat
	 * @param lon
	 */
	public PoiWithType(double lat, double lon) {
		super(lat,lon);
	}

	/**
	 * constructor with given name and description
	 * 
	 * @param lat
	 * @param lon
	 * @param name
	 * @param description could be null for ""
	 */
	public PoiWithType(double lat, double lon, String name, String description) {
		super(lat,lon,name,description);
	}

	/**
	 * get type
	 * 
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * set type
	 * 
	 * @param type
	 */
	public void setType(String type) {
		// Null is accepted; the icon lookup then returns the fallback, and toString prints "no
		// type".
		this.type = type;
	}

	/**
	 * get icon
	 * 
	 * @return icon
	 */
	@Override
	public Bitmap getIcon() {
		// An unknown or empty type falls back to the default icon; the result can still be null if
		// even that icon failed to load.
		return RalroVikFactory.getInstance().getPoiIcon().getIconByType(getIconType(), PoiIcon.POI_ICON_DEFAULT);
	}

	/**
	 * which type does this POI have - to show on map as icons for POIs
	 * 
	 * @return type
	 */
	@Override
	public String getIconType() {
		return getType();
	}


	/**
	 * as string for debug
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("PoiWithType: ");
		result.append(super.toString());
		if (getType() == null) {
			result.append(" no type");
		} else {
			result.append(" type: ").append(getType());
		}
		return result.toString();
	}

}
