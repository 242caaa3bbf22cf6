/*
 * Android tile image that stacks its per-layer bitmaps into one 256x256 RGB_565 bitmap, with
 * shared placeholder tiles shown while no layer has a bitmap. init creates one
 * MapImageLayerAndroid per map server layer. getBitmap recomposes the merged bitmap on each call
 * until every layer reports ready; it then sets allLayerFound and reuses the stored bitmap from
 * then on. clear and forceReload recycle the merged bitmap so the next getBitmap builds it again.
 * Equality compares ids only.
 */
package com.ralrovik.ralrovik.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;

import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.libator.Logger;

import java.io.Serializable;

public class MapImageAndroid extends MapImage implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private final static String CLASS_NAME = MapImageAndroid.class.getName();
	private static transient com.ralrovik.ralrovik.graphics.Bitmap bitmapError;
	private static transient com.ralrovik.ralrovik.graphics.Bitmap bitmapDbNotFound;
	private static transient com.ralrovik.ralrovik.graphics.Bitmap bitmapInetRequested;
	private static transient com.ralrovik.ralrovik.graphics.Bitmap bitmapInetNotFound;
	private static transient com.ralrovik.ralrovik.graphics.Bitmap bitmapRender;
	
	/**
	 * Merged bitmap owned by this tile: recycled before each rebuild and by clear and forceReload,
	 * and left null by clone.
	 */
	transient Bitmap allBitmap = null;
	
	static {
		// Each placeholder is built once when the class loads and is returned as the same shared
		// instance to every tile. Centered text is drawn at (128, 128): with Align.CENTER, x is
		// the middle of the text and y is its baseline.
		if(bitmapError == null) {
			// create error bitmap
			android.graphics.Bitmap bitmapAndroid = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.RGB_565);
			Canvas bitmapCanvas = new Canvas();
			bitmapCanvas.setBitmap(bitmapAndroid);
			bitmapCanvas.drawColor(Color.rgb(70, 0, 0));
			bitmapError = new BitmapAndroid(bitmapAndroid);					
		}
		if(bitmapDbNotFound == null) {
			// create dbnotfound bitmap
			android.graphics.Bitmap bitmapAndroid = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.RGB_565);
			Canvas bitmapCanvas = new Canvas();
			bitmapCanvas.setBitmap(bitmapAndroid);
			bitmapCanvas.drawColor(Color.rgb(150, 150, 0));
			Paint paint = new Paint();
			paint.setTextSize(12f);
			paint.setARGB(0xFF, 0x00, 0x00, 0x00);
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setTextAlign(Align.CENTER);
			bitmapCanvas.drawText("Not found (DB)", 128f, 128f, paint);			
			bitmapDbNotFound = new BitmapAndroid(bitmapAndroid);					
		}
		if(bitmapInetRequested == null) {
			// create inetRequested bitmap
			android.graphics.Bitmap bitmapAndroid = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.RGB_565);
			Canvas bitmapCanvas = new Canvas();
			bitmapCanvas.setBitmap(bitmapAndroid);
			bitmapCanvas.drawColor(Color.rgb(150, 150, 0));
			Paint paint = new Paint();
			paint.setTextSize(12f);
			paint.setARGB(0xFF, 0x00, 0x00, 0x00);
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setTextAlign(Align.CENTER);
			bitmapCanvas.drawText("Downloading", 128f, 128f, paint);			
			bitmapInetRequested = new BitmapAndroid(bitmapAndroid);					
		}
		if(bitmapInetNotFound == null) {
			// create inetNotFound bitmap
			android.graphics.Bitmap bitmapAndroid = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.RGB_565);
			Canvas bitmapCanvas = new Canvas();
			bitmapCanvas.setBitmap(bitmapAndroid);
			bitmapCanvas.drawColor(Color.rgb(150, 100, 0));
			Paint paint = new Paint();
			paint.setTextSize(12f);
			paint.setARGB(0xFF, 0x00, 0x00, 0x00);
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setTextAlign(Align.CENTER);
			bitmapCanvas.drawText("Not found (Inet)", 128f, 128f, paint);			
			bitmapInetNotFound = new BitmapAndroid(bitmapAndroid);					
		}
		if(bitmapRender == null) {
			// create rendering bitmap
			android.graphics.Bitmap bitmapAndroid = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.RGB_565);
			Canvas bitmapCanvas = new Canvas();
			bitmapCanvas.setBitmap(bitmapAndroid);
			bitmapCanvas.drawColor(Color.rgb(0, 0, 0));
			Paint paint = new Paint();
			paint.setTextSize(12f);
			paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setTextAlign(Align.CENTER);
			bitmapCanvas.drawText("Rendering", 128f, 128f, paint);			
			bitmapRender = new BitmapAndroid(bitmapAndroid);					
		}
	}

	public MapImageAndroid(MapServer mapServer, int x, int y, int zoom) {
		super(mapServer, x, y, zoom);
	}
	
	/**
	 * The copy gets copies of the layers, so clearing or reloading it leaves this tile alone, and
	 * allBitmap is left null, so the clone rebuilds its merged bitmap on its next getBitmap call.
	 */
	public synchronized MapImageAndroid clone() {
		MapImageAndroid clone = new MapImageAndroid(mapServer, x, y, zoom);
		synchronized (layer) {
			clone.layer.clear();
			for (MapImageLayer l : layer) {
				clone.layer.add(l.clone());
			}
		}
		clone.allLayerFound = allLayerFound;
		clone.timestamp = timestamp;
		clone.id = id;
		return clone;
	}

	/**
	 * Adds layers in the server's index order 0..n-1, so getBitmap draws layer 0 first and later
	 * layers over it, and layer 0's state picks the placeholder.
	 */
	protected synchronized void init() {
		super.init();
		
		int layerSize = mapServer.getNrOfLayer(); 
		synchronized (layer) {
			for(int i = 0; i < layerSize; i++) {
				layer.add(new MapImageLayerAndroid(getID(), mapServer.getLayer(i), x, y, zoom));
			}
		}
	}

	public synchronized void clear() {
		super.clear();
		if(allBitmap != null) {
			// Recycling frees the pixel memory; nulling the field keeps getBitmap from drawing
			// into or returning a recycled bitmap.
			allBitmap.recycle();
			allBitmap = null;
		}
	}
	

	@Override
	public synchronized com.ralrovik.ralrovik.graphics.Bitmap getBitmap() {
		// Any exception while composing gives the error placeholder instead of propagating.
		try {
			if(mapServer == null) {
				// no map server set
				return null;
			}
			// Shortcut once every layer was ready: the stored merged bitmap is wrapped without
			// redrawing.
			if(allLayerFound) {
				// all layers found already, use the precreated bitmap
				return new BitmapAndroid(allBitmap);
			}
			// count the ready layers and the layers with a bitmap
			int bitmapCount = 0;
			int readyCount = 0;
			synchronized (layer) {
				for(MapImageLayer i: layer) {
					if(i.isReady()) {
						readyCount++;
					}
					if(i.hasBitmap()) {
						bitmapCount++;
					}
				}
			}
			// Whenever at least one layer has a bitmap, the merged bitmap is rebuilt from scratch,
			// so layers that became ready since the last call are included.
			if(bitmapCount > 0) {
				// create a new bitmap
				if(allBitmap != null) {
					allBitmap.recycle();
					allBitmap = null;
				}
				if(allBitmap == null) {
					allBitmap = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.RGB_565);
				}
				Canvas bitmapCanvas = new Canvas();
				bitmapCanvas.setBitmap(allBitmap);
				// Black fill gives a defined background under areas that no layer covers.
				bitmapCanvas.drawColor(android.graphics.Color.BLACK);
				synchronized (layer) {
					for(MapImageLayer img: layer) {
						if(img.getBitmap() == null) {
							continue;
						}
						com.ralrovik.ralrovik.graphics.Bitmap bAll = img.getBitmap();
						if(bAll instanceof BitmapAndroid) {
							bitmapCanvas.drawBitmap(((BitmapAndroid)bAll).getAndroidBitmap(), 0f, 0f, null);
						} else {
							Logger.warn(CLASS_NAME, "getBitmap", "not an BitmapAndroid");
						}
					}
				}
				// Example: a server with 3 layers and all 3 ready sets allLayerFound, so later
				// calls take the shortcut; with 2 of 3 ready, the merge is repeated on the next
				// call.
				if(readyCount == mapServer.getNrOfLayer()) {
					Logger.debug(CLASS_NAME, "getBitmap", "all layer found for: " + getID());
					allLayerFound = true;
					finishLayer();
				}
			} // end-if have bitmaps...
			// allBitmap is still null here only if no layer had a bitmap; the first layer's state
			// then picks a placeholder, with ERROR and RENDER_ERROR sharing the dark red tile.
			if(allBitmap == null && mapServer != null) {
				if(layer.size() <= 0) {
					return bitmapError;
				}
				switch (layer.firstElement().getState()) {
				case ERROR:
					return bitmapError;
				case DB_NOT_FOUND:
					return bitmapDbNotFound;
				case INET_REQUESTED:
					return bitmapInetRequested;
				case INET_NOT_FOUND:
					return bitmapInetNotFound;
				case RENDER_REQUESTED:
					return bitmapRender;
				case RENDER_ERROR:
					return bitmapError;
				default:
					break;
				}
			}
			if(allBitmap == null) {
				if(Logger.isTraceEnabled(CLASS_NAME)) {
					Logger.trace(CLASS_NAME, "getBitmap", "no bitmap");
				}
			}
			return new BitmapAndroid(allBitmap);	
		} catch(Exception e) {
			Logger.warn(CLASS_NAME, "getBitmap", e);
			return bitmapError;
		}
	}

	/**
	 * Only the id decides equality; server, coordinates and layers are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MapImageAndroid)) {
			return false;
		}
		MapImageAndroid other = (MapImageAndroid) obj;
	    if (id == null) {
	        if (other.id != null) {
				return false;
			}
	    } else if(!id.equals(other.id)) {
	    	return false;
	    }
		return true;
	}

	/**
	 * After the base reload, the merged bitmap is dropped so the next getBitmap composes it again
	 * from the layers.
	 */
	public synchronized void forceReload() {
		super.forceReload();
		if(allBitmap != null) {
			allBitmap.recycle();
			allBitmap = null;
		}
	}
}
