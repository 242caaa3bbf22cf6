package com.ralrovik.ralrovik.data;

/**
 * Holds the name of one OpenAndroMaps download, e.g. "europe/Alps".
 */
public class OpenAndroMapsEntry {
    public OpenAndroMapsEntry(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }


    /**
     * Set only in the constructor and stored as given.
     */
    private final String name;
}
