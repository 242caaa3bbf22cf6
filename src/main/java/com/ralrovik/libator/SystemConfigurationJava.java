/*
 * Supplies storage directories outside Android: a single entry, the user's home directory from the
 * user.home system property.
 */
package com.ralrovik.libator;

import java.util.Vector;

public class SystemConfigurationJava
    implements SystemConfiguration 
{
 
    private static final String CLASS_NAME = SystemConfigurationJava.class.getName();

    @Override
    public Vector<String> getStorageDirectories(Object context) {

	Vector<String> v = new Vector<String>();

	v.add(System.getProperty("user.home"));

	return v;
    }
}
