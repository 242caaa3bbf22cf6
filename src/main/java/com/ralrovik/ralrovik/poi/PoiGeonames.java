package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.graphics.Bitmap;

/**
 * A POI that also carries thumbnail and external links and the time it was last written to the POI
 * database.
 */
public class PoiGeonames extends PoiWithTypeDescription {

	private final static String CLASS_NAME = PoiGeonames.class.getName();
	
	/**
     * Serialversion UID
     */
    private static final long serialVersionUID = 1L;

	protected String thumbnailUrl = "";
	protected String externalUrl = "";
	/**
	 * Filled from the stored insertdate in milliseconds. Zero means it was never loaded from the
	 * database.
	 */
	protected long lastUpdateTime = 0;

	/**
	 * @param latitude
	 * @param longitude
	 * @param name
	 * @param identifier
	 */
	public PoiGeonames(double latitude, double longitude, String name, String identifier) {
		super(latitude, longitude, name, identifier);
	}

	/**
	 * @return the thumbnailUrl
	 */
	public String getThumbnailUrl() {
		// A null URL is returned as "" so database binding, which requires non-null strings, never
		// receives null.
		if(thumbnailUrl == null)
			return "";
		return thumbnailUrl;
	}

	/**
	 * @param thumbnailUrl the thumbnailUrl to set
	 */
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * @return the externalUrl
	 */
	public String getExternalUrl() {
		if(externalUrl == null)
			return "";
		return externalUrl;
	}

	/**
	 * @param externalUrl the externalUrl to set
	 */
	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	/**
	 * @return the lastUpdateTime
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * @param lastUpdateTime the lastUpdateTime to set
	 */
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	@Override
	public Bitmap getIcon() {
		// Looks up the icon by the POI's icon type, falling back to "default".
		return PoiIconAndroid.getInstance().getIconByType(this.getIconType(), "default");
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer()
		.append("PoiGeonames: ").append(super.toString());
		return result.toString();
	}
}
