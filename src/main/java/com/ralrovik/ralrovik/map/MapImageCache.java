/*
 * Caches MapImage tiles by id in a HashMap, with every access guarded by that map's monitor.
 * getOrLoadImage returns a cached tile with a refreshed timestamp or inserts a new one through
 * addImage. addImage evicts the entry with the oldest timestamp when the cache is over its limit,
 * drops stale tiles that are not ready, and starts the new tile's download. Layer results arrive
 * through onImageChanged, which passes them to the cached tile with the same id and then calls the
 * layer's nextAction. clear, forceReload and finish apply to every cached tile.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.libator.Logger;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class MapImageCache {
	private final static String CLASS_NAME = MapImageCache.class.getName();
	HashMap<String, MapImage> cache = new HashMap<String, MapImage>();
	/**
	 * Static, so it is shared by all caches, and each construction can overwrite it.
	 */
	private static int maxCacheSize = 40; 

	protected MapImageCache() {
		long _maxCacheSize = RalroVikFactory.getInstance().getConfig().getLongValue("map.image.cache.maxSize", 40L);
		// Configured values of 20 or less are ignored: 100 sets the limit to 100, while 15 keeps
		// 40.
		if(_maxCacheSize > 20) {
			Logger.info(CLASS_NAME, "MapImageCache", "set max cachesize: " + _maxCacheSize);
			maxCacheSize = (int)_maxCacheSize;
		}
	}
	
	
	protected void onImageChanged(Serializable objData) {
		Logger.trace(CLASS_NAME, "onImageChanged", "start");		
		if(objData instanceof MapImageLayer) {
			MapImageLayer img = (MapImageLayer)objData;
			if(Logger.isTraceEnabled(CLASS_NAME)) {
				Logger.trace(CLASS_NAME, "onImageChanged", "image: " + img);
			}
			addImageLayer(img);
			// notify (internal) observers about the change...
			RalroVikFactory.getInstance().broadcast("com.ralrovik.data.change");
		} else {
			Logger.debug(CLASS_NAME, "onImageChanged", "unknown class: " + objData.getClass().getName());
		}
	}

	/**
	 * updates the layer of a cached image
	 */
	private void addImageLayer(MapImageLayer img) {
		// The layer names its tile by id; if that tile has been evicted, the result is dropped.
		String id = img.getMapImageId();
		synchronized (cache) {
			MapImage data = cache.get(id);
			if(data != null) {
				data.updateLayer(img);
			} else {
				if(Logger.isInfoEnabled()) {
					Logger.info(CLASS_NAME, "addImagelayer", "image not found: " + id);
				}
				// Returning here means nextAction is skipped for layers whose tile is not cached.
				return;
			}
		}
		// look what we can do for the layer...
		img.nextAction();
	}

	/**
	 * adds image to the cache
	 */
	private void addImage(MapImage img) {
		String id = img.getID();
		Logger.debug(CLASS_NAME, "addImage", "img: " + img.toString());
		synchronized (cache) {			
			// check if already in cache
			MapImage cur = cache.remove(id);
			// At most one entry is evicted per call. Example: with a limit of 40 and 41 other
			// entries, the oldest is removed, leaving 40, and the store below makes 41.
			if(cache.size() > maxCacheSize) {
				// need to remove something from the cache
				String oldestKey = "";
				Set<String> keys = cache.keySet();
				if(keys.size() > 0) {
					Iterator<String> it = keys.iterator();
					long oldestFound = Long.MAX_VALUE;
					String lastKey = null;
					while(it.hasNext()) {
						String key = it.next();
						lastKey = key;
						MapImage v = cache.get(key);
						if(v != null && v.getTimestamp() < oldestFound) {
							oldestFound = v.getTimestamp();
							oldestKey = key;
						}
					}
					// The last key is used only when no value had a timestamp below
					// Long.MAX_VALUE.
					if(oldestKey != null && oldestKey.length() > 0) {
						MapImage o = cache.remove(oldestKey);
						o.clear();
					} else if(lastKey != null){
						MapImage o = cache.remove(lastKey);
						o.clear();
					} else {
						Logger.error(CLASS_NAME, "addImage", "could not find a key");
						clear();
					}
				} else {
					Logger.error(CLASS_NAME, "addImage", "no keys, but too much data");
					clear();
				}
			}
			// remove all images with errors older than 60 seconds
            Iterator<Map.Entry<String, MapImage>> imgIter = cache.entrySet().iterator();
			if(cache.keySet().size() > 0) {
	            while(imgIter.hasNext()) {
	                Map.Entry<String, MapImage> img2 =imgIter.next() ;
	                MapImage i = img2.getValue();
	                // Timestamps are refreshed on every cache hit and insert, so this drops tiles
	                // that are not ready and have not been touched for more than 60 000 ms.
	                if(i != null && i.getTimestamp() < (System.currentTimeMillis() - 60*1000) && !i.isReady()) {
                		Logger.trace(CLASS_NAME, "addImage", "old image with error: " + i);
	                	imgIter.remove();
	                	i.clear();
	                }
	            }
			}
			// Only one of the new and the cached tile is stored under the id, and the one stored
			// gets a fresh timestamp.
			if(img.isBetterThan(cur)) {
				Logger.debug(CLASS_NAME, "addImage", "add new image");
				img.setTimestamp(System.currentTimeMillis());
				cache.put(id, img);
			} else {
				Logger.debug(CLASS_NAME, "addImage", "readd old image");
				cur.setTimestamp(System.currentTimeMillis());
				cache.put(id, cur);
			}
		}
		if(img.getBitmap() != null) {
			RalroVikFactory.getInstance().broadcast("com.ralrovik.data.change");
		} else {
			Logger.debug(CLASS_NAME, "addImage", "no bitmap");
		}
		img.startDownload();
	}

	public MapImage getOrLoadImage(MapServer server, int x, int y, int zoom) {
		// A tile is built first only to compute the id; on a cache hit it is not stored.
		MapImage img = RalroVikFactory.getInstance().createMapImage(server, x, y, zoom);
		String id = img.getID();
		Logger.trace(CLASS_NAME, "getOrLoadImage", "look for id: " + id);
		synchronized (cache) {
			MapImage data = cache.get(id); 
			if(data != null) {
				Logger.trace(CLASS_NAME, "getOrLoadImage", "found in cache: " + data);
				data.setTimestamp(System.currentTimeMillis());
				return data;
			}
			// addImage locks the same map again; Java monitors are reentrant, so this does not
			// block.
			addImage(img);
		}
		return img;
	}

	/**
	 * starts the download of an image without adding it to the cache
	 */
	public void lookForImage(MapServer mapServer, int x, int y, int zoom) {
		// Layer results for this tile are dropped in addImageLayer unless a cached tile has the
		// same id.
		MapImage img = RalroVikFactory.getInstance().createMapImage(mapServer, x, y, zoom);
		img.startDownload();
	}


	/**
	 * returns how many images are in cache
	 */
	public int getCacheSize() {
		synchronized (cache) {
			return cache.size();
		}
	}

	/**
	 * clear cache
	 */
	public void clear() {
		synchronized (cache) {
			Collection<MapImage> tmp = cache.values();
			Iterator<MapImage> it = tmp.iterator();
			while(it.hasNext()) {
				MapImage i = it.next();
				i.clear();
			}
			cache.clear();
		}		
	}

	/**
	 * forces reload on all images
	 */
	public void forceReload() {
		synchronized (cache) {
			Set<String> keys = cache.keySet();
			if(keys.size() > 0) {
				Iterator<String> it = keys.iterator();
				while(it.hasNext()) {
					String key = it.next();
					MapImage cur = cache.get(key);
					if(cur != null) {
						cur.forceReload();
					}
				}
			}
		}	
	}

	/**
	 * called on shutdown
	 */
	public void finish() {
		clear();
	}
}
