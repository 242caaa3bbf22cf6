package com.ralrovik.ralrovik.data;

/**
 * inherits from track position and adds the time the position was recorded
 */
public class TrackTimePosition extends TrackPosition {
    /**
     * Kept fixed so that stored serialized positions stay readable when this class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * time in msec since epoch
     */
    private final long time;

    public TrackTimePosition(double lat, double lon, long time) {
        super(lat, lon);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
