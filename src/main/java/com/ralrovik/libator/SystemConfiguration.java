package com.ralrovik.libator;

import java.util.Vector;

/*
 * Abstract out all system dependent methods in Configuration.java
 * and implementation differently for each system (e.g. linux, Android)
 */
public interface SystemConfiguration {
    /**
     * Returns candidate storage directories for the platform; context is an Android Context or
     * null.
     */
    public Vector<String> getStorageDirectories(Object context);
}
