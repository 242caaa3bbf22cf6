/*
 * Holds one map tile, the x, y, zoom cell of a MapServerLayer, and drives it through a loading
 * state machine. Reading the state in INVALID, DB_NOT_FOUND or DB_NEED_UPDATE calls nextAction.
 * nextAction first asks the image database, then hands tiles whose raw URL starts with "map:" to
 * the renderer and all other tiles to MapImageFetcher. Those services report back by calling
 * setBitmapBytes and setState from their own threads, and broadcast announces the result.
 * Subclasses supply bitmap decoding and clone.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapServerLayer;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.libator.Logger;

import java.io.Serializable;
import java.util.concurrent.RejectedExecutionException;

public abstract class MapImageLayer implements Serializable, RalroVikConfigKeys{
  private static final long serialVersionUID = 1L;

  private static final String CLASS_NAME = MapImageLayer.class.getName();
  
  protected byte[] bitmapBytes = null;
  protected String mapImageId;
  protected MapServerLayer mapServerLayer;
  protected int x = 0;
  protected int y = 0;
  protected int zoom = 0;
  
  protected State state = State.INVALID;
  
  /**
   * Set at construction and refreshed by every setBitmapBytes and setState call.
   */
  protected long timestamp = System.currentTimeMillis();
  
  public static final String BROADCAST_ACTION       = "com.ralrovik.layer.fetched";
  public static final String BROADCAST_ACTION_IMAGE = "BITMAP";
  
  public enum State {
    INVALID, 
    ERROR, 
    DB_REQUESTED, 
    DB_NOT_FOUND, 
    DB_FOUND, 
    DB_NEED_UPDATE, 
    INET_REQUESTED, 
    INET_NOT_FOUND, 
    INET_FOUND, 
    RENDER_REQUESTED, 
    RENDER_CREATED, 
    RENDER_ERROR,
    FINISHED
    }
  
  
  public MapImageLayer(String mapImageId, MapServerLayer mapServerLayer, int x, int y, int zoom){
    this.mapImageId = mapImageId;
    this.mapServerLayer = mapServerLayer;
    this.x = x;
    this.y = y;
    this.zoom = zoom;
  }

  public int getX(){
    return x;
  }
  public int getY(){
    return y;
  }
  public int getZoom(){
    return zoom;
  }
  /**
   * Bytes alone are not enough: the state must also be one of the three success states.
   */
  public boolean isReady(){
    return bitmapBytes != null && (
          state == State.DB_FOUND 
        || state == State.INET_FOUND
        || state == State.RENDER_CREATED
      );
  }
  
  public boolean hasBitmap(){
    return bitmapBytes != null;
  }
  
  public String getId(){
    if(mapServerLayer != null){
      return mapServerLayer.getLayerName();
    }
    else{
      return "no mapServerLayer";
    }
  }
  
  public byte[] getBitmapBytes(){
    return bitmapBytes;
  }

  public abstract Bitmap getBitmap();


  public synchronized void setBitmapBytes(byte[] bitmap){
    timestamp = System.currentTimeMillis();
    bitmapBytes = bitmap;
  }

  /**
   * Has a side effect: in the three states that still need work, it advances the state machine
   * before returning. Polling this method is therefore what moves a tile forward.
   */
  public synchronized State getState() {
    if(state == State.INVALID || state == State.DB_NOT_FOUND || state == State.DB_NEED_UPDATE  ){
      nextAction();
    }
    return state;
  }

  public void setState(State state) {
    timestamp = System.currentTimeMillis();
    this.state = state;
  }
   
  public String getDbKey(){
    if(mapServerLayer != null){
      return mapServerLayer.getDbKey(x, y, zoom);
    }
    else{
      return "no mapServerLayer";
    }
  }
  
  public String getDbName(){
    String key = "";
    if(mapServerLayer != null){
      // Rendered tiles get the theme appended, so with the default theme the key is "_osmarender"
      // and each theme keeps its own database name; other layers pass an empty key.
      if(mapServerLayer.getRawUrl().startsWith("map:")){
        key="_"+RalroVikFactory.getInstance().getConfig().getValue("map.render.theme", "osmarender");
      }
      return mapServerLayer.getDbName(key);
    }
    else{
      return "no mapServerLayer";
    }
  }
  
  
  public String getRawUrl(){
    if(mapServerLayer != null){
      return mapServerLayer.getRawUrl();
    }
    else{
      return "no mapServerLayer";
    }
  }
  
  public String getUrl(){
    if(mapServerLayer != null){
      return mapServerLayer.getUrl(x, y, zoom);
    }
    else{
      return "no mapServerLayer";
    }
  }
  
  public String getMapImageId(){
    return mapImageId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Logs the URL before the server layer is dropped. Afterwards the state is INVALID, but
   * nextAction returns early because mapServerLayer is null, so the tile stays idle.
   */
  public synchronized void clear() {
    Logger.debug(CLASS_NAME, "clear", getUrl());

    mapServerLayer = null;
    mapImageId = null;
    reset();
  }
  /**
   * Like clear, but ends in FINISHED, which nextAction ignores from then on.
   */
  public synchronized void finish() {
    Logger.debug(CLASS_NAME, "finish", getUrl());

    mapServerLayer = null;
    mapImageId = null;
    reset();
    state = State.FINISHED;
  }
  public synchronized void reset() {
    Logger.debug(CLASS_NAME, "reset", getUrl());
    bitmapBytes = null;
    state = State.INVALID;
  }

  public void broadcast(){
    RalroVikFactory.getInstance().broadcast(
      MapImageLayer.BROADCAST_ACTION, 
      MapImageLayer.BROADCAST_ACTION_IMAGE, this);
    Logger.debug(CLASS_NAME, "broadcast", "layer: "+this);
  }

  /**
   * Synchronized like getState, so the transitions below run one at a time per layer. A failure in
   * any step ends in ERROR, which, like FINISHED, stops further transitions.
   */
  public synchronized void nextAction() {
    try{
      if(state == State.FINISHED || state == State.ERROR){
        return;
      }
      if(mapServerLayer == null){
        Logger.debug(CLASS_NAME, "nextAction", "no mapServerLayer: "+x+"/"+y+"/"+zoom);
        return;
      }
      if(Logger.isDebugEnabled(CLASS_NAME)){
        Logger.debug(CLASS_NAME, "nextAction", "state: "+state+" url: "+getUrl());
      }
      // DB_REQUESTED is set first so the recursive call below cannot re-enter this branch. After a
      // synchronous lookup, the recursive call continues from whatever state the lookup left.
      if(state == State.INVALID){  //initial state transition
        setState(State.DB_REQUESTED);
  
        if(RalroVikFactory.getInstance().getConfig().getBooleanValue("map.db.search.synchronous", true)){
          if(RalroVikFactory.getInstance().getMapImageDatabaseService() != null){
            RalroVikFactory.getInstance().getMapImageDatabaseService().selectImageFromDb(this);
          }
          else{
            setState(State.DB_NOT_FOUND);
          }
          if(Logger.isDebugEnabled(CLASS_NAME)){
            Logger.debug(CLASS_NAME, "nextAction", "after sync db image: "+this);
          }
          nextAction(); // check next stage
        }
        else{
          if(Logger.isDebugEnabled(CLASS_NAME)){
            Logger.debug(CLASS_NAME, "nextAction", "async db image: "+this);
          }
          // In the asynchronous case the database service takes the layer, and the state stays
          // DB_REQUESTED here.
          if(RalroVikFactory.getInstance().getMapImageDatabaseService() != null){
            RalroVikFactory.getInstance().getMapImageDatabaseService().addLoadJob(this);
          } 
          else{
            setState(State.DB_NOT_FOUND);
            nextAction(); // check next stage
          }
        }
      }
      else if(state == State.DB_NOT_FOUND || state == State.DB_NEED_UPDATE){
        // Kept so that a rejected job can restore it; the tile then stays in a retryable state,
        // and a later getState call tries again.
        State oldState = state;
        // Raw URLs starting with "map:" are rendered locally. The renderer is given this layer
        // itself, while the fetcher below works on a clone.
        if(mapServerLayer.getRawUrl().startsWith("map:")){
          try{
            setState(State.RENDER_REQUESTED);
            RalroVikFactory.getInstance().getMapImageRenderer().addJob(this);
          }
          catch(RejectedExecutionException ex){
            // restore old state
            setState(oldState);
          }
          catch(Throwable ex){
            Logger.warn(CLASS_NAME, "nextAction", ex);
            setState(oldState);
          }
        }
        else{
          if(RalroVikFactory.getInstance().getConfig().getBooleanValue("inet.allowed", true)){
            if(Logger.isDebugEnabled(CLASS_NAME)){
              Logger.debug(CLASS_NAME, "nextAction", "async inet image: "+this);
            }
            setState(State.INET_REQUESTED);
    
            try{
              MapImageFetcher.getInstance().addJob(this);
            }
            catch(RejectedExecutionException ex){
              Logger.info(CLASS_NAME, "nextAction", "could not fetch image: "+this+" "+ex+" setting old state: "+oldState);
              // restore old state
              setState(oldState);
            }
          }
          else{
            // With network access off, a tile missing from the database becomes ERROR, while a
            // tile in DB_NEED_UPDATE is left as it is.
            if(oldState == State.DB_NOT_FOUND){
              setState(State.ERROR);
            }
          }
        }
      }
    } catch(Throwable ex){
      Logger.warn(CLASS_NAME, "nextAction", ex);
      setState(State.ERROR);
    }
  }
  
  @Override
  public String toString(){
    StringBuffer buffer = new StringBuffer("MapImageLayer: name: ");
    buffer.append(getId());
    buffer.append(" url: ").append(getUrl());
    buffer.append(" pos: ").append(getX()).append("/").append(getY()).append("/").append(getZoom());
    return buffer.toString();
  }

  @Override
  public abstract MapImageLayer clone();

}
