/*
 * Android form of MapImageLayer that caches the decoded android.graphics.Bitmap next to the raw
 * bytes. The cache is transient and built lazily by getBitmap. It is recycled whenever the bytes
 * are replaced or the layer is reset, so the next call decodes it again from the current data.
 */
package com.ralrovik.ralrovik.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapServerLayer;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.libator.Logger;

import java.io.Serializable;

public class MapImageLayerAndroid extends MapImageLayer implements Serializable, RalroVikConfigKeys{
  private static final long serialVersionUID = 1L;

  private static final String CLASS_NAME = MapImageLayer.class.getName();

  private transient Bitmap bitmap = null;
  
  public MapImageLayerAndroid(String mapImageId, MapServerLayer mapServerLayer, int x, int y, int zoom) {
    super(mapImageId, mapServerLayer, x, y, zoom);
  }

  @Override
  public MapImageLayerAndroid clone() {
    // Copies the ids, coordinates, byte array reference, state and timestamp, but not the decoded
    // bitmap. The timestamp is assigned after setBitmapBytes because that call sets it to the
    // current time.
    MapImageLayerAndroid obj = new MapImageLayerAndroid(mapImageId, mapServerLayer, x, y, zoom);
    
    obj.setBitmapBytes(bitmapBytes);
    obj.state = state;
    obj.timestamp = timestamp;
    
    return obj;
  }
  
  @Override
  public boolean hasBitmap(){
    return bitmapBytes != null || bitmap != null;
  }
  
  @Override
  public synchronized void setBitmapBytes(byte[] bitmapBytes){
    super.setBitmapBytes(bitmapBytes);
    
    if(bitmap != null){
      bitmap.recycle();
      bitmap = null;
    }
  }
  
  @Override
  public synchronized com.ralrovik.ralrovik.graphics.Bitmap getBitmap(){
    // Each call wraps the same cached Bitmap in a new BitmapAndroid.
    if(bitmap != null){
      return new BitmapAndroid(bitmap);
    }
    
    if(bitmapBytes == null){
      return null;
    }
    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
    // Undecodable bytes leave the cache empty, so the next call tries to decode again.
    if(bitmap == null){
      Logger.warn(CLASS_NAME, "getBitmap", "could not decode bitmapBytes: "+bitmapBytes.length);
      return null;
    }
    return new BitmapAndroid(bitmap);
  }
  
  @Override
  public synchronized void reset(){
    super.reset();
    
    if(bitmap != null){
      bitmap.recycle();
      bitmap = null;
    }
  }
  
}
