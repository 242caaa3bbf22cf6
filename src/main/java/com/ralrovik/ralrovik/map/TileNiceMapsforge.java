/*
 * Tile subclass with changed geometry. Its bounding box covers the 3×3 block of tiles centred on
 * this one, and its origin sits 256 pixels above the default. getBoundaryAbsolute builds a
 * 256-pixel square from that shifted origin. Most overrides log both the new and the inherited
 * values, at warn level for the box, boundary and neighbours, so every call leaves a log entry.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.libator.Logger;

import java.util.Set;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;

public class TileNiceMapsforge extends Tile {
	
	private static final String CLASS_NAME = TileNiceMapsforge.class.getName();
	private static final long serialVersionUID = 1L;
	
	public TileNiceMapsforge(int tileX, int tileY, byte zoomLevel, int tileSize) {
		super(tileX, tileY, zoomLevel, tileSize);
	}

	@Override
	public BoundingBox getBoundingBox() {
		// The edges run from tile index minus one to plus two, spanning three tiles per axis. For
		// example, tileX 5 at zoom 3 gives longitudes 0° to 135°, covering tiles 4, 5 and 6;
		// results are clamped to the literal bounds.
		double minLat = Math.max(-85.05112877980659, MercatorProjection.tileYToLatitude(this.tileY + 2, this.zoomLevel));
		double minLon = Math.max(-180.0, MercatorProjection.tileXToLongitude(this.tileX - 1, this.zoomLevel));
		double maxLat = Math.min(85.05112877980659, MercatorProjection.tileYToLatitude(this.tileY - 1, this.zoomLevel));
		double maxLon = Math.min(180.0, MercatorProjection.tileXToLongitude(this.tileX + 2, this.zoomLevel));
		
		if(maxLon == -180.0)
			maxLon = 180.0;

		BoundingBox b1 = new BoundingBox(minLat, minLon, maxLat, maxLon);
		
		
		Logger.warn(CLASS_NAME, "getBoundingBox", "box: \n"+b1+"\n"+super.getBoundingBox()+"\n"+getOrigin()+"\n"+super.getOrigin());

		return b1;
	}
	
	@Override
	public Rectangle getBoundaryAbsolute() {
		Point origin = getOrigin();
		// Width and height are the literal 256, so this matches getBoundaryRelative only when
		// tileSize is 256.
		Rectangle r = new Rectangle(origin.x, origin.y, origin.x + 256, origin.y + 256);
		Logger.warn(CLASS_NAME, "getBoundaryAbsolute", "boundary: \n"+r+"\n"+super.getBoundaryAbsolute());

		return r;
	}
	
	@Override
	public Rectangle getBoundaryRelative() {
		return(new Rectangle(0, 0, tileSize, tileSize));
	}
	
	@Override
	public Point getOrigin() {
		// x and y here feed only the debug log; the returned point is derived from
		// super.getOrigin().
		double x = MercatorProjection.tileToPixel(this.tileX-1, 256);
		double y = MercatorProjection.tileToPixel(this.tileY-1, 256);
		Point p = new Point(x, y);
		Logger.debug(CLASS_NAME, "getOrigin", "origin: \n" + p+"\n"+super.getOrigin());
		
		// Moves the default origin up by 256 pixels; for tileY 10 with 256-pixel tiles, y becomes
		// 2560 − 256 = 2304.
		return new Point(super.getOrigin().x, super.getOrigin().y-256);
	}

	@Override
	public Set<Tile> getNeighbours() {
		// Logging a new Exception records the caller's stack trace; the result is the inherited
		// neighbour set.
		Logger.warn(CLASS_NAME, "getNeighbours", new Exception());
		return super.getNeighbours();
	}
}
