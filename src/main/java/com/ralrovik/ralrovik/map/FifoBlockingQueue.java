package com.ralrovik.ralrovik.map;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Queue that puts low priority fetcher tasks at the end and everything else at the front.
 */
public class FifoBlockingQueue<T> extends LinkedBlockingDeque<T>
{
  /**
   * Low priority fetch tasks go to the tail; every other element goes to the head, so the newest
   * request is taken first.
   */
  @Override
  public boolean offer(T mapImage)
  {
    if (mapImage instanceof MapImageFetcherTask)
    {
      MapImageFetcherTask task = (MapImageFetcherTask) mapImage;
      if (task.getPriority() == MapImageFetcherTask.Priority.PRIORITY_LOW)
      {
        return super.offerLast(mapImage);
      }
    }
    return super.offerFirst(mapImage);
  }
  /**
   * Always takes from the head, where the newest non-low item sits.
   */
  @Override
  public T remove()
  {
    return super.removeFirst();
  }
}
