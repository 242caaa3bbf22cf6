/*
 * TileCache that is always empty: containsKey is false, both getters return null and puts are
 * dropped. MapImageRendererAndroid passes it to its DatabaseRenderer, so every tile is rendered
 * fresh.
 */
package com.ralrovik.ralrovik.map;

import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observer;

public class MapsForgeTileCacheFake implements TileCache {

	@Override
	public void addObserver(Observer observer) {

	}

	@Override
	public boolean containsKey(Job job) {
		// Reporting a miss for every job makes callers render instead of reading from the cache.
		return false;
	}

	@Override
	public void destroy() {

	}

	@Override
	public TileBitmap get(Job job) {
		return null;
	}

	@Override
	public int getCapacity() {
		return 0;
	}

	@Override
	public int getCapacityFirstLevel() {
		return 0;
	}

	@Override
	public TileBitmap getImmediately(Job job) {
		return null;
	}

	@Override
	public void purge() {

	}

	@Override
	public void put(Job job, TileBitmap bitmap) {

	}

	@Override
	public void removeObserver(Observer observer) {

	}

	@Override
	public void setWorkingSet(Set<Job> workingSet) {

	}

}
