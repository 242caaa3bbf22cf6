/*
 * Tile subclass that only forwards its constructor arguments and adds no behaviour.
 */
package com.ralrovik.ralrovik.map;

import org.mapsforge.core.model.Tile;

public class TileMapsforge extends Tile {

	private static final long serialVersionUID = 1L;
	
	public TileMapsforge(int tileX, int tileY, byte zoomLevel, int tileSize) {
		super(tileX, tileY, zoomLevel, tileSize);
	}
	
}
