/*
 * Holds one drawable track: an ordered list of track positions plus a list of points of interest,
 * with a name, a display color that defaults to yellow, and a visibility flag. Positions and POIs
 * are appended through synchronized add methods, while getTrack and getPois hand out the Vector
 * fields themselves, so callers can change them directly. Iterating goes through TrackIterator,
 * which walks the stored positions and, once setPaintToActualPosition has been called, can append
 * the last known GPS position as a final point.
 */
package com.ralrovik.ralrovik.data;

import android.graphics.Color;

import com.ralrovik.ralrovik.poi.Poi;

import java.util.Iterator;
import java.util.Vector;

public class Track implements Iterable<TrackPosition> {
    private final Vector<Poi> pois = new Vector<Poi>(); // waypoints
    private String name = "";
    private boolean visible = true;
    private int color = Color.YELLOW;

    private Vector<TrackPosition> track = new Vector<TrackPosition>(); // track
                                                                       // points

    private boolean toActualPosition = false; // paint up to actual gps
                                              // position

    public Track() {
    }

    public Track(int color) {
        this.color = color;
    }

    public Track(int color, String name) {
        this.color = color;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public synchronized void addTrackPosition(TrackPosition pos) {
        track.add(pos);
    }

    public synchronized void addPoi(Poi poi) {
        pois.add(poi);
    }

    public Vector<Poi> getPois() {
        return pois;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Vector.firstElement throws NoSuchElementException on an empty track, so check getTrackSize
     * first; the same holds for getLastTrackPosition.
     */
    public TrackPosition getFirstTrackPosition() {
        return track.firstElement();
    }

    public TrackPosition getLastTrackPosition() {
        return track.lastElement();
    }

    public Vector<TrackPosition> getTrack() {
        return track;
    }

    public void setTrack(Vector<TrackPosition> track) {
        this.track = track;
    }

    public int getTrackSize() {
        return track.size();
    }

    /**
     * Removes by index, so every later position shifts down by one.
     */
    public void removeTrack(int pos) {
        track.remove(pos);
    }

    /**
     * Empties positions and POIs but keeps the name, color, visibility and paint-to-position flag.
     */
    public void clear() {
        track.clear();
        pois.clear();
    }

    /**
     * Nothing in this class sets the flag back to false, so once set it stays for the life of the
     * track.
     */
    public void setPaintToActualPosition() {
        toActualPosition = true;
    }

    public boolean paintToActualPosition() {
        return toActualPosition;
    }

    @Override
    public Iterator<TrackPosition> iterator() {
        return new TrackIterator(this);
    }

}
