/*
 * Walks a Track's stored positions in order. When the track asks to be painted to the actual
 * position and the map data holds a last known position with a non-NaN latitude, it yields one
 * extra point built from that live position.
 */
package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.gps.Position;

import java.util.Iterator;

class TrackIterator implements Iterator<TrackPosition> {
    Track track;
    int pos = 0;

    public TrackIterator(Track track) {
        this.track = track;
    }

    @Override
    public boolean hasNext() {
        int size = track.getTrackSize();

        // A NaN latitude means no fix is known yet, so the extra slot is counted only when a real
        // position exists; for example, 3 stored points plus a fix make hasNext true for pos 0 to
        // 3.
        if (track.paintToActualPosition()
                && !Double
                        .isNaN(RalroVikFactory.getInstance().getMapData()
                                .getLastKnownPosition().getLatitude())) {
            size++;
        }

        if (pos < size) {
            return true;
        }
        return false;
    }

    @Override
    public TrackPosition next() {
        int size = track.getTrackSize();
        TrackPosition trackPosition = null;

        if (pos < size) {
            trackPosition = track.getTrack().elementAt(pos);
        } else if (pos == size) {
            Position actualPosition = RalroVikFactory.getInstance()
                    .getMapData().getLastKnownPosition();
            if (!Double.isNaN(actualPosition.getLatitude())) // do we have a
                                                             // position
            {
                trackPosition = new TrackPosition(
                        actualPosition.getLatitude(),
                        actualPosition.getLongitude());
            }
        }

        pos++;
        return trackPosition;
    }

    @Override
    public void remove() {
    }

}
