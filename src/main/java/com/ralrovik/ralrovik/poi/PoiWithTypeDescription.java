package com.ralrovik.ralrovik.poi;

/**
 * POI_WITH_TYPE_DESCRIPTION
 * 
 *
 */
public class PoiWithTypeDescription extends PoiWithType {

	/** class name for logging */
	private static final String CLASS_NAME = PoiWithTypeDescription.class.getName();

	/** serial version id */
	private static final long serialVersionUID = 1L;

	/** extension - description */
	protected String description = "";
	/**
	 * NaN marks "no elevation"; hasElevation tests it with isNaN, since NaN never equals itself.
	 */
	protected float elevation = Float.NaN;

	/**
	 * constructor with given position
	 * 
	 * @param lat
	 * @param lon
	 */
	public PoiWithTypeDescription(double lat, double lon) {
		super(lat,lon);
	}

	/**
	 * constructor passing both texts on to the parent
	 * 
	 * @param lat
	 * @param lon
	 * @param type
	 * @param name
	 */
	public PoiWithTypeDescription(double lat, double lon, String type, String name) {
		// Arguments go to the parent in order: type arrives as the parent's name and name as its
		// description; setType is not called.
		super(lat,lon,type,name);
	}

	/**
	 * constructor with given name and description
	 * 
	 * @param lat
	 * @param lon
	 * @param name
	 * @param type
	 * @param description could be null for ""
	 */
	public PoiWithTypeDescription(double lat, double lon, String name, String type, String description) {
		// Here name becomes the parent's name and type the parent's description; the type field
		// stays empty.
		super(lat,lon,name,type);
		setDescription(description);
	}

	/**
	 * get description
	 * 
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * set description
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * get elevation
	 * 
	 * @return elevation
	 */
	public float getElevation() {
		return elevation;
	}

	/**
	 * set elevation
	 * 
	 * @param elevation
	 */
	public void setElevation(float elevation) {
		this.elevation = elevation;
	}

	/**
	 * does this POI have an elevation to show
	 * 
	 * @return elevation-ok
	 */
	public boolean hasElevation() {
		// Any non-NaN value counts, including 0 and infinities.
		return !Float.isNaN(elevation);
	}

	/**
	 * as string for debug
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("PoiWithTypeDescription: ");
		result.append(super.toString());
		if (getDescription() == null) {
			result.append(" no description");
		} else {
			// Prints the full text after its length, so long descriptions make long log lines.
			result.append(" description-length: ").append(getDescription().length()).append(" description: ").append(getDescription());
		}
		return result.toString();
	}

}
