/*
 * Configuration variant that names the fixed subdirectory chain ator then libator.
 */
package com.ralrovik.libator;

public class ConfigurationJava extends Configuration {
    public String[] getSubdir() {
        return new String[] {"ator", "libator"};
    }
}
