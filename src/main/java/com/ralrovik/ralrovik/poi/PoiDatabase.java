package com.ralrovik.ralrovik.poi;

/***
 * This class is the lowest abstraction on how to access Poi information
 * from a database.
 * 
 */
public interface PoiDatabase {

    /**
     * initiates loading of POIs for given position.
     */
    public void loadPoisAsync(double longitude, double latitude);
    
	
}
