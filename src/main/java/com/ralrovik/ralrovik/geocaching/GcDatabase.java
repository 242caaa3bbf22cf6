package com.ralrovik.ralrovik.geocaching;

/**
 * Source of geocache points loaded around a given position.
 */
public interface GcDatabase {
    /**
     * asynchronously load the pois, near to the specified
     * location.
     * @param latitude latitude
     * @param longitude longitude
     */
    void loadPoisAsync(double latitude, double longitude);
}
