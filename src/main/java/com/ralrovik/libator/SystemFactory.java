package com.ralrovik.libator;

/*
 * Abstract out all system dependent factories into one class.
 */
public interface SystemFactory {
    /**
     * Gives access to objects that depend on the platform; the activity and context are Object so
     * that implementations without Android compile.
     */
    public Configuration getConfig();
    public Object getActivity();
    public Object getContext();
}
