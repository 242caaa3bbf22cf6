/*
 * Callback with one overload per value type, called after a configuration value is stored.
 */
package com.ralrovik.libator;

public interface ConfigurationValueChangedListener {
    public void valueChanged(String key, String newValue);
    public void valueChanged(String key, long newValue);
    public void valueChanged(String key, double newValue);
    public void valueChanged(String key, boolean newValue);
}
