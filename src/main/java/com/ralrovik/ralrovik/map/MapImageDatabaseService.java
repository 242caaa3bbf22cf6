/*
 * Declares what a map image database offers: queuing loads, storing and selecting layer images,
 * closing databases, queue sizes and counters, and shutdown.
 */
package com.ralrovik.ralrovik.map;

public interface MapImageDatabaseService {
    void closeAllDatabases();
    void addLoadJob(MapImageLayer gl);
    boolean insertOrUpdate(MapImageLayer layer, byte[] newBitmap);
    void selectImageFromDb(MapImageLayer layer);
    int getFetchSize();
    int getStoreSize();
    int getStoreCounter();
    int getSelectCounter();
	void finish();

}
