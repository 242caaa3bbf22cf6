package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

/**
 * Android-free part of the tile image database: a low priority worker thread looks up the layers
 * queued by addLoadJob and stores the layers fetched from the internet or rendered; the database
 * access itself is left to the subclass.
 */
public abstract class MapImageDatabase implements Runnable {
    private static final String CLASS_NAME = MapImageDatabase.class.getName();

    /**
     * Updated by the subclass without synchronization; the getters give a snapshot.
     */
    protected int selectCounter = 0;
    protected int storeCounter = 0;

    /**
     * Newest request first, like the render queue.
     */
    private final Vector<MapImageLayer> loadQueue = new Vector<MapImageLayer>();
    /**
     * Stores are appended and taken from the front: oldest first.
     */
    private final Vector<MapImageLayer> storeQueue = new Vector<MapImageLayer>();

    /**
     * Used only for wait/notify; each queue has its own lock.
     */
    private final Object workLock = new Object();
    /**
     * Volatile so that finish() on another thread stops the loop.
     */
    private volatile boolean running = true;

    public abstract void selectImageFromDb(MapImageLayer layer);

    public abstract boolean insertOrUpdate(MapImageLayer layer, byte[] data);

    public abstract void closeAllDatabases();

    /**
     * queues a database lookup; the worker broadcasts the layer when it is done
     */
    public void addLoadJob(MapImageLayer layer) {
        if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "addLoadJob", "layer: " + layer);
        synchronized (loadQueue) {
            // Inserted at the front, so the newest lookup is served first.
            loadQueue.add(0, layer);
        }
        wakeUp();
    }

    /**
     * Stores a broadcast layer if it was fetched from the internet or rendered. Layers read from the
     * database or not found are ignored, so nothing read from the database is written back.
     */
    protected void onImageFetchedFromInet(Serializable objData) {
        Logger.trace(CLASS_NAME, "onImageFetchedFromInet", "start");
        if (!(objData instanceof MapImageLayer)) {
            Logger.debug(CLASS_NAME, "onImageFetchedFromInet", "unknown data: " + objData);
            return;
        }
        // A copy is checked and stored: the broadcast layer may be cleared by the cache meanwhile.
        MapImageLayer layer = ((MapImageLayer) objData).clone();
        // The field is read, not getState(), which would start the next action for the layer.
        MapImageLayer.State state = layer.state;
        // Only layers fetched or rendered, and with bytes, are stored.
        if ((state != MapImageLayer.State.INET_FOUND && state != MapImageLayer.State.RENDER_CREATED) || layer.getBitmapBytes() == null) {
            return;
        }
        // With this setting the insert runs on the calling thread.
        if (RalroVikFactory.getInstance().getConfig().getBooleanValue("map.db.save.synchronous", false)) {
            insertOrUpdate(layer, layer.getBitmapBytes());
        } else {
            synchronized (storeQueue) {
                storeQueue.add(layer);
            }
            wakeUp();
        }
    }

    /**
     * returns <dataDir>/layer/<dbName> and creates the layer directory, null without a data dir
     */
    protected String getDbFilename(MapImageLayer layer) {
        String dataDir = Configuration.getInstance().getValue("ator.dataDir");
        if (dataDir == null) {
            Logger.warn(CLASS_NAME, "getDbFilename", "no data dir");
            return null;
        }
        // E.g. dataDir "/data" gives "/data/layer/" plus the db name.
        String layerDir = dataDir + File.separatorChar + "layer" + File.separatorChar;
        new File(layerDir).mkdirs();
        return layerDir + layer.getDbName();
    }

    private void wakeUp() {
        synchronized (workLock) {
            workLock.notify();
        }
    }

    @Override
    public void run() {
        Logger.debug(CLASS_NAME, "run", "start");
        // Lowest priority, so lookups and stores yield to other threads.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (running) {
            MapImageLayer load = null;
            try {
                MapImageLayer store = null;
                // One store, then one lookup per round, so neither queue starves the other.
                synchronized (storeQueue) {
                    if (storeQueue.size() > 0) {
                        store = storeQueue.remove(0);
                    }
                }
                if (store != null) {
                    insertOrUpdate(store, store.getBitmapBytes());
                }
                synchronized (loadQueue) {
                    if (loadQueue.size() > 0) {
                        load = loadQueue.remove(0);
                    }
                }
                // A layer cleared while waiting has left the cache and needs no lookup.
                if (load != null && load.mapServerLayer != null) {
                    selectImageFromDb(load);
                    // brings the result back to the cache, which fetches or renders on DB_NOT_FOUND
                    load.broadcast();
                }
                // Cleared before waiting, so an error in wait does not report this layer as
                // DB_NOT_FOUND again.
                load = null;
                synchronized (workLock) {
                    // Checked under workLock. wakeUp needs the same lock and cannot notify until
                    // wait releases it, so a job queued after the check still wakes the worker.
                    while (running && getStoreSize() == 0 && getFetchSize() == 0) {
                        workLock.wait();
                    }
                }
            } catch (Throwable ex) {
                try {
                    Logger.warn(CLASS_NAME, "run", ex);
                    if (load != null) {
                        // A failed lookup is reported as not found, so the cache fetches or
                        // renders the layer.
                        load.setState(MapImageLayer.State.DB_NOT_FOUND);
                        load.broadcast();
                    }
                    // Pauses so that a repeating error does not spin.
                    Thread.sleep(1000);
                } catch (Throwable ex2) {
                    Logger.warn(CLASS_NAME, "run", ex2);
                }
            }
        }
        Logger.info(CLASS_NAME, "run", "finished");
    }

    /**
     * number of layers waiting for a database lookup
     */
    public int getFetchSize() {
        synchronized (loadQueue) {
            return loadQueue.size();
        }
    }

    /**
     * number of layers waiting to be stored
     */
    public int getStoreSize() {
        synchronized (storeQueue) {
            return storeQueue.size();
        }
    }

    public int getStoreCounter() {
        return storeCounter;
    }

    public int getSelectCounter() {
        return selectCounter;
    }

    /**
     * stops the worker and closes all databases
     */
    public void finish() {
        Logger.info(CLASS_NAME, "finish", "start");
        // The worker is not joined: it leaves the loop after its current round, and anything still
        // queued is not processed.
        running = false;
        wakeUp();
        closeAllDatabases();
    }
}
