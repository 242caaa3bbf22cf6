package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.Point;
import com.ralrovik.ralrovik.data.TrackPosition;
import com.ralrovik.ralrovik.graphics.Bitmap;

/**
 * A point of interest on the map
 *
 */
public class Poi extends TrackPosition {
	
	private static final long serialVersionUID = 1L;

    protected String identifier = null;
    
    protected boolean visible = true;
    /**
     * -1 marks a POI whose screen position has not been set yet.
     */
    protected int displayPositionX = -1;
    protected int displayPositionY = -1;
    
    protected String name = null; 
    
    /*
     * empty constructor
     */
    public Poi() {
    }

	/** 
     * constructor 
     * @param Latitude
     * @param Longitude
    */    
    public Poi(double Latitude, double Longitude) {
    	// Longitude is set before latitude; both go through the TrackPosition setters.
    	setLongitude(Longitude);
    	setLatitude(Latitude);
    }    

	/** 
     * constructor 
     * @param Latitude
     * @param Longitude
     * @param name
     * @param identifier
    */    
    public Poi(double Latitude, double Longitude, String name, String identifier) {
    	this(Latitude, Longitude);
    	this.setName(name);
    	this.setIdentifier(identifier);    	
    }      
      
	public boolean isVisible() {
		return this.visible;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}


	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * sets the display position for this poi
	 * @param x
	 * @param y
	 */
	public void setDisplayPosition(int x, int y)
	{
		this.displayPositionX = x;
		this.displayPositionY = y;
	}
	
	/**
     * returns the display Position
     * @return
     */
    public Point getDisplayPosition() 
    {
        // A new Point is returned on each call, so changing it does not move the POI.
        return new Point(displayPositionX, displayPositionY);
    }	
	
	/**
	 * Gets the size of the poi icon
	 */
	public Point getDisplaySize()
	{
		// The icon is looked up on every call; the size depends on the icon found for the name.
		Bitmap poiIcon = getIcon();
		return new Point(poiIcon.getWidth(), poiIcon.getHeight());
	}	
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * gets the right icon for the poi type
	 */
	public Bitmap getIcon()
	{
		// The name is used as the icon type, falling back to "default" when no icon matches.
		return RalroVikFactory.getInstance().getPoiIcon().getIconByType(getName(), "default");
	}
	
	/**
	 * gets the icon type for poi. Poi database can use various identifiers.
	 */
	public String getIconType()
	{
		// Same key as getIcon uses, so subclasses overriding one should keep both consistent.
		return getName();
	}
	
    /**
     * constructs a string representation of current object
     * this method is used for debugging
     */
    @Override
    public String toString()
    {
        StringBuffer retStr = new StringBuffer();
        
        retStr.append("Poi: ");
        retStr.append(super.toString());
        retStr.append(" id: ").append(getIdentifier());
        
        return retStr.toString();
    }
    
}
