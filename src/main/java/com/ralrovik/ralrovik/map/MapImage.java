/*
 * Represents one map tile at x/y/zoom for a map server, made of MapImageLayer objects kept in a
 * Vector; subclasses supply the bitmap and the copy. Its identity is the id string
 * "serverName/x/y/zoom". The id is rebuilt by each coordinate setter, and equals and hashCode
 * depend only on it. The tile counts as ready when allLayerFound is set, or when it has layers and
 * every one of them is ready. Layer changes lock the vector, and most also lock the instance.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.libator.Logger;

import java.io.Serializable;
import java.util.Vector;

/**
 * MapImage represents the "visual" data of a map tile<br>
 * It consists of several layers at a zoom level.<br>
 * <br>
 *
 * Thread safe class for several layer.<br>
 * <br>
 */
abstract public class MapImage implements Serializable, Cloneable {
    public abstract MapImage clone();

    private static final long serialVersionUID = 1L;
    private static final String CLASS_NAME = MapImage.class.getName();

    /**
     * Besides holding the layers, the vector serves as the lock for walking through them.
     */
    protected Vector<MapImageLayer> layer = new Vector<>();
    /**
     * When true, isReady and isBetterThan return true without checking any layer. forceReload
     * clears it.
     */
    boolean allLayerFound = false;
    /**
     * Set when the object is created, and renewed by forceReload.
     */
    long timestamp = System.currentTimeMillis();
    /**
     * Stays null until calculateID runs with a server, and clear sets it back to null.
     */
    String id = null;
    MapServer mapServer;
    int x, y, zoom;

    /**
     * The new tile gets its id from these values and starts with no layers, so isReady is false
     * until layers are added.
     */
    public MapImage(final MapServer mapServer, final int x, final int y, final int zoom) {
        this.mapServer = mapServer;
        this.x = x;
        this.y = y;
        this.zoom = zoom;

        init();
    }

    /**
     * Clears each layer and then empties the vector, so no old layer stays in the list.
     */
    protected synchronized void init() {
        calculateID();
        synchronized (layer) {
            clearLayer();
            layer.clear();
        }
    }

    /**
     * After this, equals treats the image as equal to any other image whose id is null. hashCode
     * then returns 0, because no server is left to rebuild the id.
     */
    public synchronized void clear() {
        clearLayer();
        layer.clear();
        mapServer = null;
        id = null;
    }

    public synchronized void clearLayer() {
        synchronized (layer) {
            for (final MapImageLayer ml : layer) {
                ml.clear();
            }
        }
    }

    public synchronized void finishLayer() {
        synchronized (layer) {
            for (final MapImageLayer ml : layer) {
                ml.finish();
            }
        }
    }

    public synchronized void resetLayer() {
        synchronized (layer) {
            for (final MapImageLayer ml : layer) {
                ml.reset();
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long tstamp) {
        timestamp = tstamp;
    }

    public MapServer getMapServer() {
        return mapServer;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
        calculateID();
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
        calculateID();
    }


    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        calculateID();
    }

    /**
     * Does nothing while mapServer is null, so the previous id remains. Server "srv" with x 3, y
     * 5, zoom 4 gives "srv/3/5/4".
     */
    private void calculateID() {
        if (mapServer != null) {
            id = mapServer.getServerName() + "/" + x + "/" + y + "/" + zoom;
        }
    }

    public String getID() {
        return id;
    }

    /**
     * An image with no layers is never ready unless allLayerFound is set.
     */
    public boolean isReady() {
        if (allLayerFound) {
            return true;
        }

        synchronized (layer) {
            if (layer.isEmpty()) {
                return false;
            }
            for (final MapImageLayer ml : layer) {
                if (!ml.isReady()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object) return true;
        if ( (object == null) || !(object instanceof MapImage) )
        {
            return false;
        }

        MapImage mi = (MapImage)object;

        // Layers are not compared. Two images with the same server name and coordinates are equal,
        // and so are two images with null ids.
        if (id != null ? !id.equals(mi.id) : mi.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Tries to rebuild a missing id so that equal images hash alike.
        if (id == null) {
            calculateID();
        }
        return id != null ? id.hashCode() : 0;
    }


    public abstract Bitmap getBitmap();

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("MapImage: ID: ");
        sb.append(id);

        sb.append(" ready: ").append(isReady());
        for (final MapImageLayer ml : layer) {
            sb.append(" State: ").append(ml.getState());
        }
        return sb.toString();
    }

    /**
     * Returns the number of ready layers, or 0 when there is no server.
     */
    private int getNrOfFoundLayer() {
        if (mapServer == null) {
            return 0;
        }
        int result = 0;

        synchronized (layer) {
            for (final MapImageLayer ml : layer) {
                if (ml.isReady()) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Ties count as better, so 2 ready layers against 2 gives true, and 1 against 2 gives false.
     */
    public boolean isBetterThan(final MapImage map) {
        if (map == null) {
            return true;
        }

        if (allLayerFound) {
            return true;
        }

        if (getNrOfFoundLayer() >= map.getNrOfFoundLayer()) {
            return true;
        }
        Logger.debug(CLASS_NAME,"isBetterThan","return: false");
        return false;
    }

    /**
     * Only layers in the INVALID state get nextAction. Layers in other states are left alone.
     */
    public void startDownload() {
        synchronized (layer) {
            for (final MapImageLayer ml : layer) {
                if (ml.getState() == MapImageLayer.State.INVALID) {
                    ml.nextAction();
                }
            }
        }
    }

    /**
     * Replaces every layer with the same id, but only when the incoming timestamp is strictly
     * newer. A layer whose id is not already present is ignored.
     */
    public void updateLayer(final MapImageLayer ml) {
        synchronized (layer) {
            for (int i = 0; i < layer.size(); i++) {
                final MapImageLayer dbgLayer = layer.elementAt(i);

                if (dbgLayer.getId().equals(ml.getId()) && (ml.getTimestamp() > dbgLayer.getTimestamp())) {
                    layer.set(i, ml);
                }
            }
        }
    }

    /**
     * Clears allLayerFound, renews the timestamp, and rebuilds the id and layer list through init.
     */
    public synchronized void forceReload() {
        allLayerFound = false;
        timestamp = System.currentTimeMillis();
        init();
        for (int i = 0; i < layer.size(); i++) {
            final MapImageLayer il = layer.elementAt(i);
            il.setState(MapImageLayer.State.DB_NEED_UPDATE);
            il.nextAction();
        }
    }
}
