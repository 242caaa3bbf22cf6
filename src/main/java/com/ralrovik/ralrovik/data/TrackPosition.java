package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.map.MapCalculator;

/**
 * inherits from position and adds the zoom level 20 pixel positions
 */
public class TrackPosition extends Position {
    private static final long serialVersionUID = 1L;
    /**
     * Integer.MIN_VALUE marks pixel values not yet calculated; the no-arg constructor leaves them
     * unset.
     */
    protected int zoom20X = Integer.MIN_VALUE;
    protected int zoom20Y = Integer.MIN_VALUE;

    public TrackPosition() {
        // nothing to do here
    }

    /**
     * Pixel values depend on the map server current at construction; after a server change call
     * calculateZoom20Values.
     */
    public TrackPosition(double lat, double lon) {
        super(lat, lon);

        // calc pixel position for zoom level 20 values
        zoom20X = MapCalculator.calcPixelX(RalroVikFactory.getInstance()
                .getMapData().getMapServer(), lon, 20);
        zoom20Y = MapCalculator.calcPixelY(RalroVikFactory.getInstance()
                .getMapData().getMapServer(), lat, 20);
    }

    /**
     * recalculates the zoom level 20 pixel values from the current position
     */
    public void calculateZoom20Values() {
        zoom20X = MapCalculator.calcPixelX(RalroVikFactory.getInstance()
                .getMapData().getMapServer(), lon, 20);
        zoom20Y = MapCalculator.calcPixelY(RalroVikFactory.getInstance()
                .getMapData().getMapServer(), lat, 20);
    }

    @Override
    public void setLatitude(double latitude) {
        // Only the Y pixel value is refreshed because it depends only on latitude.
        super.setLatitude(latitude);

        // calc pixel values for zoom level 20
        this.zoom20Y = MapCalculator.calcPixelY(RalroVikFactory.getInstance()
                .getMapData().getMapServer(), lat, 20);
    }

    @Override
    public void setLongitude(double longitude) {
        // Only the X pixel value is refreshed because it depends only on longitude.
        super.setLongitude(longitude);

        // calc pixel values for zoom level 20
        this.zoom20X = MapCalculator.calcPixelX(RalroVikFactory.getInstance()
                .getMapData().getMapServer(), lon, 20);
    }

    public int getZoom20X() {
        return zoom20X;
    }

    public int getZoom20Y() {
        return zoom20Y;
    }

    /**
     * allows manual setting of zoom 20 values
     */
    public void setZoom20Values(final int x, final int y) {
        // Overwrites the derived values; a later setLatitude or setLongitude recomputes them from
        // the coordinates.
        zoom20X = x;
        zoom20Y = y;
    }
}
