/*
 * Downloads map tile images over the network on a shared pool of worker threads. One instance is
 * created when the class loads, and it owns a ThreadPoolExecutor fed by workQueue. addJob and
 * addLowPriorityJob refuse work with RejectedExecutionException when Util.isImageQueueFull reports
 * true; otherwise they submit a MapImageFetcherTask built from a copy of the layer. Each task
 * calls the static downloadURL and reports back through the fetched and error counters.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapImageFetcher implements RalroVikConfigKeys{
  private static final String CLASS_NAME = MapImageFetcher.class.getName();

  ThreadPoolExecutor threadPool = null;
  final BlockingQueue<Runnable> workQueue = new FifoBlockingQueue<Runnable>();

  /**
   * Connect timeout and read timeout, in milliseconds, so 15 seconds each.
   */
  private static final int timeout = 15000;
  
  private static MapImageFetcher INSTANCE = new MapImageFetcher();

  private int imagesFechted = 0;
  private int imagesError = 0;
  
  /**
   * Returns the shared instance; it is synchronized so that the lazy branch cannot build two
   * pools, each with its own threads.
   */
  public static synchronized MapImageFetcher getInstance() {
    if(INSTANCE == null) {
      INSTANCE = new MapImageFetcher();
    }
    return INSTANCE;
  }

  private MapImageFetcher(){
    // The pool has a core size of 1 and a maximum taken from map.maxDownloadThreads (default 5);
    // threads above the core size end after 10 idle seconds.
    threadPool = new ThreadPoolExecutor(
        1,
        RalroVikFactory.getInstance().getConfig().getIntValue("map.maxDownloadThreads", 5), 
        10, 
        TimeUnit.SECONDS,
        workQueue
    );
  }
  
  /**
   * Returns null only for a malformed URL. Any IOException while connecting or reading is logged
   * and swallowed, and the bytes read up to then are returned, or an empty array if none were
   * read. Only an exception from closing the stream reaches the caller.
   */
  public static byte[] downloadURL(String url_ex) throws IOException {
    URL url = null;
    try {
        url = new URL(url_ex);
    } catch (MalformedURLException e2) {
        return null;
    }
    BufferedInputStream bis = null;
    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    try {
      URLConnection urlConnection = url.openConnection();
      urlConnection.setConnectTimeout(timeout);
      urlConnection.setReadTimeout(timeout);
      
      urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0");
      
      // getResponseCode sends the request here, and getInputStream below reads that same response.
      if(urlConnection instanceof HttpURLConnection) {
        Logger.debug(CLASS_NAME, "downloadURL", "returncode: "+((HttpURLConnection)urlConnection).getResponseCode());
      }
      
      bis = new BufferedInputStream(urlConnection.getInputStream());
      byte[] buffer = new byte[4096];
      int bytesRead = 0;
      // Copies the body in chunks of up to 4096 bytes until read signals the end of the stream.
      while ((bytesRead = bis.read(buffer)) > 0) {
          byteOutput.write(buffer, 0, bytesRead); 
      }
      
    } catch (IOException e) {
      Logger.warn(CLASS_NAME, "downloadURL", e.toString()+" url: "+url_ex);
      Logger.info(CLASS_NAME, "downloadURL", e);
    }
    finally {
        if(bis != null) {
            bis.close();
        }
    }
    Logger.debug(CLASS_NAME, "downloadURL", "found bytes: "+byteOutput.size());
    return byteOutput.toByteArray();
  }
    
  public void addJob(MapImageLayer img){
    if(Logger.isTraceEnabled(CLASS_NAME)){
      Logger.trace(CLASS_NAME, "addJob", "img: "+img);
    }
    
    if(Util.isImageQueueFull()){
      throw new RejectedExecutionException("Queue is full");
    }
    
    threadPool.execute(new MapImageFetcherTask(img));
  }

  public void addLowPriorityJob(MapImageLayer img){
    if(Logger.isTraceEnabled(CLASS_NAME)){
      Logger.trace(CLASS_NAME, "addLowPriorityJob", "img: "+img);
    }
    
    if(Util.isImageQueueFull()){
      throw new RejectedExecutionException("Queue is full");
    }
    
    threadPool.execute(new MapImageFetcherTask(img, MapImageFetcherTask.Priority.PRIORITY_LOW));
  }

    public void finish() {
    }

    /**
     * Counts tasks waiting in the pool's queue; tasks that are already running are not included.
     */
    public int getFetchSize() {
        return threadPool.getQueue().size();
    }

    /**
     * Called by each MapImageFetcherTask that stored image bytes; the error counter below is its
     * counterpart for failed or empty downloads.
     */
    public void increaseNrImagesFetched() {
        imagesFechted++;
    }

    public int getNrImagesFetched() {
        return imagesFechted;
    }

    public void increaseNrImagesError() {
        imagesError++;
    }
    public int getNrImagesError() {
        return imagesError;
    }

}
