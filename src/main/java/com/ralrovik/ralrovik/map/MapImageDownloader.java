/*
 * Downloads every map tile covering a latitude/longitude box over a range of zoom levels from one
 * map server, by asking the image cache to look up each tile. Static busy and shouldStop flags
 * make runs exclusive across instances: a run waits while another is busy, and stop ends the
 * current run at its next tile. The loop throttles itself on the image queue size. Unless mobile
 * data is allowed, it also pauses while the device is on a mobile connection.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

/**
 * download area from one map server at all or a certain zoom range
 */
public class MapImageDownloader implements Runnable, RalroVikConfigKeys {
	private static final String CLASS_NAME = MapImageDownloader.class.getName();
	private final MapServer mapServer;
	private int zoomStart;
	private int zoomEnd;
	private final double lonMin;
	private final double lonMax;
	private final double latMin;
	private final double latMax;

	/**
	 * Shared by all instances; set by stop and cleared when a run starts downloading.
	 */
	private static volatile boolean shouldStop = false;
	private static volatile boolean busy = false;
	private boolean useMobile = false;

	/**
	 * regular constructor
	 */
	public MapImageDownloader(MapServer mapServer, int zoomStart, int zoomEnd, double latMin, double latMax, double lonMin, double lonMax, boolean useMobile) {
		super();
		this.mapServer = mapServer;
		this.zoomStart = zoomStart;
		this.zoomEnd = zoomEnd;
		this.lonMin = lonMin;
		this.lonMax = lonMax;
		this.latMin = latMin;
		this.latMax = latMax;
		this.useMobile = useMobile;
	}

	/**
	 * fetch images from the server
	 */
	@Override
	public void run() {
		Logger.trace(CLASS_NAME, "run", "start");
		boolean acquired = false;
		try {
			// This waits while another download is running. Unless stop was requested
			// meanwhile, it then goes ahead and resets shouldStop. busy and shouldStop
			// are statics shared across instances, guarded by the class monitor.
			synchronized (MapImageDownloader.class) {
				while (busy) {
					try {
						// stop does not notify, so this one-second timeout is what lets a waiting
						// run notice a stop request and give up.
						MapImageDownloader.class.wait(1000);
					} catch (InterruptedException e) {
					}
					// Returning here leaves acquired false, so the finally block does not clear
					// the busy flag owned by the other run.
					if (shouldStop)
						return;
				}
				shouldStop = false;
				busy = true;
				acquired = true;
			}

			// Clamps the requested range to the server's zoom levels; if the range ends up empty,
			// both loops run zero times.
			if(mapServer.getMaxZoomLevel() < zoomEnd) zoomEnd = mapServer.getMaxZoomLevel();
			if(mapServer.getMinZoomLevel() > zoomStart) zoomStart = mapServer.getMinZoomLevel();
			int allCount = 0;
			for (int zoomLevel = zoomStart; zoomLevel <= zoomEnd; zoomLevel++) {
				Logger.debug(CLASS_NAME, "run", "calculating zoom: " + zoomLevel);
				int tileX1 = MapCalculator.calcTileX(lonMin, zoomLevel);
				int tileY1 = MapCalculator.calcTileY(latMin, zoomLevel);
				int tileX2 = MapCalculator.calcTileX(lonMax, zoomLevel);
				int tileY2 = MapCalculator.calcTileY(latMax, zoomLevel);

				int startTileX = Math.min(tileX1, tileX2);
				int endTileX = Math.max(tileX1, tileX2);
				int startTileY = Math.min(tileY1, tileY2);
				int endTileY = Math.max(tileY1, tileY2);

                // Counts one extra column and one extra row because the download loops start at
                // startTile - 1. For example, tiles 10 to 12 give columns 9 to 12, which is 12 -
                // 10 + 2 = 4.
                allCount += (endTileX - startTileX + 2)
                        * (endTileY - startTileY + 2);
			}
			
			Logger.info(CLASS_NAME, "run", "downloading: " + allCount + " for: " + mapServer);

            int cnt = 0;
            int maxImagesInQueue = (int)RalroVikFactory.getInstance().getConfig().getLongValue("map.maxImageQueueSize", 20);
			for (int zoomLevel = zoomStart; zoomLevel <= zoomEnd; zoomLevel++) {
				Logger.debug(CLASS_NAME, "run", "downloading zoom: " + zoomLevel);
				int tileX1 = MapCalculator.calcTileX(lonMin, zoomLevel);
				int tileY1 = MapCalculator.calcTileY(latMin, zoomLevel);
				int tileX2 = MapCalculator.calcTileX(lonMax, zoomLevel);
				int tileY2 = MapCalculator.calcTileY(latMax, zoomLevel);

				int startTileX = Math.min(tileX1, tileX2);
				int endTileX = Math.max(tileX1, tileX2);
				int startTileY = Math.min(tileY1, tileY2);
				int endTileY = Math.max(tileY1, tileY2);

				Logger.info(CLASS_NAME, "run", "downloading zoom: " + zoomLevel
						+ " from " + startTileX + "/" + startTileY + " to "
						+ endTileX + "/" + endTileY);
				for (int col = startTileX - 1; col <= endTileX; col++) {
					for (int row = startTileY - 1; row <= endTileY; row++) {
						cnt++;
						RalroVikFactory.getInstance().getMapData().showOsdText(Text.getText(Text.DISP_MAP_DOWNLOAD) + ": " + cnt + "/" + allCount + "/" + zoomLevel);
						try {
							// Waits in 100 ms steps while the cache queues hold at least
							// maxImagesInQueue images (default 20), so this loop adds no lookups
							// while that many are pending.
							while(Util.getImagesInQueues() >= maxImagesInQueue) {
								Logger.trace(CLASS_NAME, "run", "more than " + maxImagesInQueue + " images waiting");
								Thread.sleep(100);
							}
							RalroVikFactory.getInstance().getMapImageCache().lookForImage(mapServer, col, row, zoomLevel);
							Thread.sleep(10);
						} catch (Exception e) {
							Logger.warn(CLASS_NAME, "run", e);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e2) {
							}
						}
						
						// check for wifi
						if(!useMobile && cnt%10 == 0) {
							while(shouldStop == false && RalroVikFactory.getInstance().isMobile()) {	// not on wifi
								RalroVikFactory.getInstance().getMapData().showOsdText(Text.getText(Text.DISP_MAP_DOWNLOAD_WAIT_FOR_WIFI));
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e2) { }
							}
						}
								
						// Checked after each tile; returning passes through finally, which
						// releases busy and wakes any waiting runs.
						if (shouldStop) {
							GUI.makeToast(Text.getText(Text.DISP_MAP_DOWNLOAD_CANCELED));
							return;
						}
					}
				}
			}
		} finally {
			if (acquired) {
				// notifyAll wakes the runs waiting in the loop above so that one of them can take
				// over.
				synchronized (MapImageDownloader.class) {
					busy = false;
					MapImageDownloader.class.notifyAll();
				}
			}
		}
	}

	/**
	 * true, if already running download
	 */
	public static boolean isRunning() {
		// Reads the volatile flag without the class lock, so the answer may change right after it
		// is returned.
		return busy;
	}

	/**
	 * should stop a running download
	 */
	public static void stop() {
		// Not synchronized and sends no notify. A running download sees the flag at its next tile
		// check, and a waiting run sees it within its one-second wait. A run that starts
		// downloading afterwards clears it again.
		shouldStop = true;
	}
}
