/*
 * Plain holder for a box's bottom-left and top-right corners as longitude/latitude pairs.
 */
package com.ralrovik.ralrovik.map;

public class MapImageBoundigBox {
	public double bottomLeftLon;
	public double bottomLeftLat;
	public double topRightLon;
	public double topRightLat;
	
	@Override
	public String toString() {
		return "MapImageBoundigBox: " + bottomLeftLon + "/" + bottomLeftLat + " " + topRightLon + "/" + topRightLat;
	}
}
