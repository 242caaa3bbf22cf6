/*
 * Holds one position fix: coordinates, speed, altitude, bearing, accuracy and time, tagged with an
 * identifier. Speed, altitude and accuracy start as NaN to mean unset, which hasSpeed, hasAltitude
 * and hasAccuracy test. Coordinates also start as NaN but have no such check. The copy constructor
 * duplicates every field, and distanceTo passes the coordinates to CoordinateCalculator.
 */
package com.ralrovik.ralrovik.gps;

public class Location {

    private String identifier = null;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private float speed = Float.NaN;
    private float altitude = Float.NaN;
    /**
     * Whole degrees only: setBearing(double) truncates toward zero, so 359.9 becomes 359 and -0.5
     * becomes 0.
     */
    private int bearing = 0;
    private float accuracy = Float.NaN;
    /**
     * Stays 0 until setTime is called.
     */
    private long time = 0;

    public Location(Location l) {
        this.identifier = l.identifier;
        this.latitude = l.latitude;
        this.longitude = l.longitude;
        this.speed = l.speed;
        this.altitude = l.altitude;
        this.bearing = l.bearing;
        this.accuracy = l.accuracy;
        this.time = l.time;
    }

    public Location(String identifier) {
        this.identifier = identifier;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public int getBearing() {
        return bearing;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }


    public void setAltitude(double altitude) {
        // Narrowing to float keeps only about seven significant digits.
        this.altitude = (float) altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = (int) bearing;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean hasAccuracy() {
        return !Float.isNaN(accuracy);
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double distanceTo(Location location) {
        // Uses only latitude and longitude; altitude is ignored, and NaN coordinates are passed on
        // unchanged.
        return CoordinateCalculator.distance(this.latitude, this.longitude, location.latitude, location.longitude);
    }

    public boolean hasAltitude() {
        return !Float.isNaN(altitude);
    }

    public boolean hasSpeed() {
        return !Float.isNaN(speed);
    }
}
