/*
 * Runnable run by the fetcher's pool that downloads one tile for a copy of a MapImageLayer and
 * records the outcome on that copy. On success it stores the bytes and marks the copy INET_FOUND;
 * any other outcome marks it INET_NOT_FOUND. In both cases the copy is broadcast and a counter on
 * MapImageFetcher is bumped.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.libator.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class MapImageFetcherTask implements Runnable{
  private static final String CLASS_NAME = MapImageFetcherTask.class.getName();
  MapImageLayer image = null;
  
  public enum Priority { PRIORITY_LOW, PRIORITY_HIGH }
  
  /**
   * Defaults to high, and only the two-argument constructor lowers it; run itself does not act on
   * it.
   */
  Priority priority = Priority.PRIORITY_HIGH;
  
  public MapImageFetcherTask(MapImageLayer img){
    // The task works on a clone, so the broadcast in run carries this copy rather than the
    // caller's layer.
    image = img.clone();
  }

  public MapImageFetcherTask(MapImageLayer img, Priority pri){
    image = img.clone();
    priority = pri;
  }
  
  public Priority getPriority() {
    return priority;
  }
  
  @Override
  public void run() {
    Logger.info(CLASS_NAME, "run", "start");
    try{
        String url_s = image.getUrl();
      Logger.debug(CLASS_NAME, "run", "download layer: "+image);
      byte[] imageBytes = null;
      try{
        imageBytes = MapImageFetcher.downloadURL(url_s);
      }
      catch(SocketTimeoutException ex){
        Logger.warn(CLASS_NAME, "run", ex.toString()+" "+url_s);
        // The copy's state is normally INET_REQUESTED here, so a retry is queued. The retried task
        // takes its own clone now, before this copy is marked INET_NOT_FOUND further down. If the
        // retry is rejected, the outer catch handles it.
        if(image.getState() != MapImageLayer.State.INET_NOT_FOUND){
          // retry with low priority
            MapImageFetcher.getInstance().addLowPriorityJob(image);
        }
      }
      catch(IOException ex){
          Logger.warn(CLASS_NAME, "run", ex);
      }

      if(imageBytes != null && imageBytes.length > 0
          ){
        image.setBitmapBytes(imageBytes);
        image.setState(MapImageLayer.State.INET_FOUND);
        image.broadcast();

        MapImageFetcher.getInstance().increaseNrImagesFetched();
      }
      else{
        image.setState(MapImageLayer.State.INET_NOT_FOUND);
        image.broadcast();
        MapImageFetcher.getInstance().increaseNrImagesError();
      }
    } catch(Throwable ex){
        Logger.warn(CLASS_NAME, "run", ex);
        if(image != null){
            image.setState(MapImageLayer.State.INET_NOT_FOUND);
            image.broadcast();
            MapImageFetcher.getInstance().increaseNrImagesError();
        }
    }
  }
}
