/*
 * Renders offline map tiles for layers whose raw URL starts with "map:" on one worker thread that
 * executes run. addJob pushes layers onto renderQueue and wakes the worker. The worker takes the
 * layers one at a time, opens the named map through the subclass's openDatabase and stores the
 * result of renderImage on the layer. The instance listens to configuration changes, so a new
 * render theme rebuilds the theme and reopens the current map.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.ConfigurationValueChangedListener;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

public abstract class MapImageRenderer implements ConfigurationValueChangedListener, RalroVikConfigKeys, Runnable{
  private static final long serialVersionUID = 1L;
  private static final String CLASS_NAME = MapImageRenderer.class.getName();
  
  DatabaseRenderer databaseRenderer = null;
  XmlRenderTheme theme = null;
  
  DisplayModel model = new DisplayModel();
  
  File mapFile = null;
  String mapName = "";
  
  Thread thread = null;
  
  /**
   * Shared between addJob callers and the worker. Every access that reads the queue and then
   * changes it holds the Vector's lock, which is also the monitor for wait and notify.
   */
  Vector<MapImageLayer> renderQueue = new Vector<MapImageLayer>();
  
  protected MapImageRenderer() {
    RalroVikFactory.getInstance().getConfig().addValueChangedListener(this);
  }

  public void addJob(MapImageLayer img) {
    if(Logger.isTraceEnabled(CLASS_NAME)){
      Logger.trace(CLASS_NAME, "addJob", "img: "+img);
    }
    
    if(Util.isImageQueueFull()){
      throw new RejectedExecutionException("Queue is full");
    }
    // New layers go to index 0, and run also takes index 0, so the most recent request renders
    // first. While Util still reports full, the oldest entries at the end are dropped.
    synchronized (renderQueue) {
      while( renderQueue.size() > 0 
          && Util.isImageQueueFull()
        ){
        renderQueue.remove(renderQueue.size()-1);
        continue;
      }
      renderQueue.add(0, img);
      renderQueue.notify();
    }
  }

  public int getRenderSize() {
    synchronized (renderQueue) {
      return renderQueue.size();
    }
  }
  
  /**
   * Builds <dataDir>/map/<mapname>.map, so "world" gives map/world.map under the data directory.
   * An unreadable file is only logged and is still returned.
   */
  protected File getMapFile(String mapname){
    RalroVikFactory.getInstance().getConfig();
    
    String dataDir = Configuration.getDataDir();
    String mapDir = dataDir + File.separatorChar + "map";
    
    
    String filename = mapname+".map";
    
    File f = new File(mapDir, filename);
    
    Logger.info(CLASS_NAME, "getMapFile", f.toString());
    
    if(f.canRead() == false){
      Logger.warn(CLASS_NAME, "getMapFile", "can not read file: "+f.toString());
    }
    return f;
  }
    
  abstract public void openDatabase(String mapname);
    
  public abstract byte[] renderImage(int x, int y, int zoom);
  
  @Override
  public void valueChanged(String key, String value) {
    if("map.render.theme".equals(key)){
      Logger.warn(CLASS_NAME, "valueChanged", key+"="+value);
      theme = new MapTheme();
      openDatabase(mapName);
    }
  }

  @Override
  public void valueChanged(String key, double value) {
  }
  @Override
  public void valueChanged(String key, long value) {
  }
  @Override
  public void valueChanged(String key, boolean value) {
  }

  @Override
  public void run() {
    Logger.debug(CLASS_NAME, "run", "start");
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    while(true){
      MapImageLayer img = null;
      try{
        synchronized (renderQueue) {
          if(renderQueue.size() > 0){
            img = renderQueue.remove(0);
          }
        }
        if(img != null){
          // Strips the "map:" prefix, so "map:world" opens the map named world; openDatabase is
          // called for every tile.
          String mapfile = img.getRawUrl().substring("map:".length());
          Logger.debug(CLASS_NAME, "run", "render image: "+img.getX()+"/"+img.getY()+"/"+img.getZoom()+" "+mapfile);
          openDatabase(mapfile);
          byte[] bitmap = renderImage(img.getX(), img.getY(), img.getZoom());
          // A null render leaves the layer's state unchanged and sends no broadcast.
          if(bitmap != null){
            img.setBitmapBytes(bitmap);
            img.setState(MapImageLayer.State.RENDER_CREATED);
            img.broadcast();
          }
        }
        // The size is checked again under the lock before waiting, so a job added during the 100
        // ms sleep is not missed; the notify in addJob ends the wait.
        if(getRenderSize() == 0){
          Thread.sleep(100);
          synchronized (renderQueue) {
            if(renderQueue.size() == 0) renderQueue.wait(); // wait for new elements
          }
        }

      } catch(Throwable ex){
        // Any failure, including an interrupted wait, marks the current layer RENDER_ERROR, pauses
        // for one second and keeps the loop alive. The inner catch keeps a failing log or
        // broadcast from ending the thread.
        try{
          Logger.warn(CLASS_NAME, "run", ex);
          if(img != null){
            img.setState(MapImageLayer.State.RENDER_ERROR);
            img.broadcast();
          }
          try{
            Thread.sleep(1000);
          } catch(InterruptedException ex3){
          }
        } catch(Throwable ex2){
          Logger.warn(CLASS_NAME, "run", ex2);
        }
      }
    } 
  }
  
}
