package com.ralrovik.libator;

import java.util.Vector;

/*
 * Abstract out all system dependent methods in GUI.java
 * and implement differently for each system (e.g. linux, Android)
 */
public interface SystemGUI {
    /**
     * Shows a short-lived message of the requested length.
     */
    public void makeToast(String message, GUI.ToastLength length);

    public void showInformation(String message);

    /**
     * Lets the user pick one of the given strings; returns the choice, or null when there is none.
     */
    public String selectString(Vector<String> strings);
}
