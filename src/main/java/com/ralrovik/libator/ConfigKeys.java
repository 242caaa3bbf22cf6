package com.ralrovik.libator;

/**
 * Names of configuration keys and their defaults; keys are stored as plain text in config.txt, so
 * every value is read back as a string and parsed by the typed getters of Configuration.
 */
public interface ConfigKeys {
    /** Key for storing configuration value */
    public static String CONFIG_DATA_DIR = "ator.dataDir";

    /** Key for storing configuration value */
    public static String CONFIG_DOCUMENT_TREE_URI = "ator.documentTree.URI";
    /**
     * Default for the document tree key; its getters store this default back into the map when the
     * key is missing.
     */
    public static String CONFIG_DOCUMENT_TREE_URI_DEFAULT_VALUE = "";

    /** Key for storing configuration value */
    public static String CONFIG_ICONSIZE = "ator.iconSize";
    /** default value for configuration  */
    public static int CONFIG_ICONSIZE_DEFAULT_VALUE = 72;

    /** key for storing configuration value */
    public static String CONFIG_ICONSET = "ator.iconSet";
    /** default value for configuration  */
    public static String CONFIG_ICONSET_DEFAULT_VALUE = "default";

    /** key for storing configuration value */
    public static String CONFIG_FONTSCALE = "ator.fontScale";
    /** default value for configuration  */
    public static float CONFIG_FONTSCALE_DEFAULT_VALUE = 1f;

    /**
     * Comma-seperated list of fully qualified class names with debug-logging level activated for this classes
     */
    public static String CONFIG_LOG_DEBUG_CLASSES = "ator.log.debug.classes";
    /**
     * Comma-seperated list of fully qualified class names with trace-logging level activated for this classes
     */
    public static String CONFIG_LOG_TRACE_CLASSES = "ator.log.trace.classes";

    /**
     * Key for the log level, read as an int; when it is missing, the default below is stored under
     * this key.
     */
    public static String CONFIG_LOG_LEVEL = "ator.log.level";
    /**
     * Default log level used when the key is absent or its value does not parse as an int.
     */
    public static int CONFIG_LOG_LEVEL_DEFAULT_VALUE = 4;

    /** key for storing the language */
    public static String CONFIG_LANGUAGE = "ator.language";
    /** default language */
    public static String CONFIG_LANGUAGE_DEFAULT_VALUE = "en";
}
