package com.ralrovik.libator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Handles all configuration stuff.
 */
public class Configuration implements ConfigKeys, ConfigurationValueChangedListener {

    /** Name of this class used for logging */
    final static private String CLASS_NAME = Configuration.class.getName();

    /** Name of the configuration */
    final public static String PREFS_NAME = "ator";

    /** delimiter for configuration values that are arrays */
    final public static String CONFIG_VALUE_DELIMITER = " | ";

    /** if on start of configuration-key, value will not be stored */
    final static public String CONFIG_NO_SAVE = "!";

    /** hash to contain preferences key-value pairs */
    private final HashMap<String, String> keyValues;

    /** true once the config file was read with a known data directory */
    private boolean configLoaded = false;

    /**
     * Listeners that are told of every set, including the sets done by the getters when they store
     * a missing default.
     */
    private final Vector<ConfigurationValueChangedListener> changedListener;

    /** Singleton instance */
    static protected Configuration INSTANCE = null;

    /** data-directory where library will store data */
    protected static String dataDir = null;

    /** Utils for accessing OS-specific stuff */
    private static FileTools fileTools = null;

    /**
     * Held as Object and loaded by reflection, so this class compiles without the
     * platform-specific class; it is cast to SystemConfiguration only where it is used.
     */
    private static Object systemConfiguration = null;

    /**
     * Platform context handed to every FileTools call; it stays null until
     * getExistingDataDirectory is called.
     */
    private static Object context = null;

    /**
     * Sentinel value that getValue(key) treats as a missing key.
     */
    final static public String VALUE_NONE = "NONE_VALUE";

    static {
        // Picks the system configuration by reflection; any Throwable, including a missing class,
        // leaves it null and only logs a fatal message.
        if (Logger.isAndroid()) {
            // try to instantiate android configuration - this is needed because is the only way to have run different configurations in android
            try {
                // Loaded by name so a plain Java build does not need the Android class on its
                // classpath.
                systemConfiguration = Class.forName("com.ralrovik.libator.SystemConfigurationAndroid").newInstance();
            } catch (Throwable ex) {
                systemConfiguration = null;
            }
            if (systemConfiguration == null) {
                Logger.fatal(CLASS_NAME, "static", "Could not find Configuration-Class for system");
            }
        } else {
            try {
                systemConfiguration = Class.forName("com.ralrovik.libator.SystemConfigurationJava").newInstance();
            } catch (Throwable ex) {
                systemConfiguration = null;
            }
            if (systemConfiguration == null) {
                Logger.fatal(CLASS_NAME, "static", "Could not find Configuration-Class for system");
            }
        }
        // FileTools is replaced by the Android variant only on Android; the plain FileTools below
        // is the fallback for every other case.
        if (Logger.isAndroid()) {
            // try to instantiate android file tools
            try {
                fileTools = (FileTools) Class.forName("com.ralrovik.libator.FileToolsAndroid").newInstance();
            } catch (Throwable ex) {
                fileTools = null;
            }
            if (fileTools == null) {
                Logger.fatal(CLASS_NAME, "static", "Could not find Configuration-Class for system");
            }
        }
        // Guarantees fileTools is never null after class init, even if the Android class failed to
        // load.
        if (fileTools == null) {
            fileTools = new FileTools();
        }
    }

    /**
     * Creates new instance and registers it as singleton
     */
    protected Configuration() {
        // dataDir may still be null here; the map stays empty until init or a getter loads the
        // file.
        Logger.warn(CLASS_NAME, "Configuration", "start: " + dataDir);
        this.keyValues = new HashMap<String, String>();
        this.changedListener = new Vector<ConfigurationValueChangedListener>();
        // The constructor registers itself as singleton, so creating a subclass also replaces
        // INSTANCE.
        INSTANCE = this;
    }

    /**
     * Loads config.txt unless it was already loaded; a failure is logged rather than failing
     * construction.
     */
    protected void init() {
        INSTANCE = this;
        try {
            loadConfig();
            Logger.debug(CLASS_NAME, "init", "config loaded");
        } catch (Throwable ex) {
            Logger.warn(CLASS_NAME, "init", ex);
        }
    }

    /**
     * Subdirectory path remembered by getExistingDataDirectory so that getDataDir can later
     * resolve dataDir lazily.
     */
    private static String[] subDir = null;
    /**
     * Get instance
     */
    public static synchronized Configuration getInstance() {
        if (dataDir == null) {
            Logger.info(CLASS_NAME, "getInstance", "start: " + dataDir);
        }
        // Created once; on Android a reflection failure only prints the error and this method can
        // return null.
        if (INSTANCE == null) {
            if (Logger.isAndroid()) {
                // try to instantiate android configuration - this is needed because is the only way to have run different configurations in android
                try {
                    INSTANCE = (Configuration) Class.forName("com.ralrovik.libator.ConfigurationAndroid").newInstance();
                } catch (Throwable ex) {
                    System.err.println(ex);
                }
                // This check tests systemConfiguration, not INSTANCE, so a failed
                // ConfigurationAndroid load is not logged as fatal here.
                if (systemConfiguration == null) {
                    Logger.fatal(CLASS_NAME, "getInstance", "Could not find Configuration-Class for system");
                }
            } else {
                // default is to create normal java-configuration
                INSTANCE = new Configuration();
            }
        }
        return INSTANCE;
    }

    /**
     * Get Datadir depending on instance and OS
     *
     * @return
     */
    public static String getDataDir() {
        // Resolves dataDir lazily only after getExistingDataDirectory has recorded subDir;
        // otherwise it returns null.
        if (dataDir == null && subDir == null) {
            Logger.warn(CLASS_NAME, "getDataDir", "no subdir");
        } else if (dataDir == null && subDir != null) {
            // This may set dataDir through setDataDir as a side effect.
            dataDir = getExistingDataDirectory(subDir, context);
        }
        return dataDir;
    }

    /**
     * Set datadir and setup all necessary subdirectories
     *
     * @param dir name of directory to set
     */
    public static void setDataDir(String dir) {
        // A null dir is ignored and leaves the current dataDir unchanged.
        Logger.warn(CLASS_NAME, "setDataDir", "dir: " + dir);
        if (dir != null) {
            // not very convinient, but create directory
            new File(dir).mkdirs();
            // Also stored as a config value, but only when an instance exists; it is not persisted
            // here.
            dataDir = dir;
            if (INSTANCE != null) {
                INSTANCE.setValue(CONFIG_DATA_DIR, dataDir);
            } else {
                Logger.warn(CLASS_NAME, "setDataDir", "no instance");
            }
        }
    }

    /**
     * Determine possible data directories
     *
     * @return Collection of possible data-directories
     */
    public static Vector<String> getPossibleDataDirectories() {
        // With no subdirectories, getWriteableDataDirectories logs each candidate and returns an
        // empty list.
        return getPossibleDataDirectories(null, null);
    }

    /**
     * Determine possible data directories
     *
     * @return Collection of possible data-directories
     */
    public static Vector<String> getPossibleDataDirectories(String subdir[], Object context) {
        // Order matters: system storage directories come first, /tmp last, and the caller takes
        // the first usable one.
        Vector<String> directories = new Vector<String>();

        try {
            if (systemConfiguration != null) {
                directories.addAll(((SystemConfiguration) systemConfiguration).getStorageDirectories(context));
            }
        } catch (Throwable ex) {
            Logger.warn(CLASS_NAME, "getPossibleDataDirectories", ex);
        }
        if ("Linux".equalsIgnoreCase(System.getProperty("os.name"))) {
            directories.add("/tmp");
        }
        // Removes duplicates while keeping the first occurrence, so the priority order survives.
        Vector<String> uniqueDirectories = new Vector<String>();
        for (String d : directories) {
            if (!uniqueDirectories.contains(d)) {
                uniqueDirectories.add(d);
            }
        }
        // Each candidate is tested by creating the subdirectory chain and writing a test file, so
        // this call touches the file system.
        return getWriteableDataDirectories(uniqueDirectories, subdir, context);
    }

    /**
     * Get already existing datadir
     *
     * @return
     */
    public static String getExistingDataDirectory(final String subdirs[], Object context) {
        // Stores context and subdirs as statics; later getDataDir and FileTools calls rely on
        // them.
        Configuration.context = context;
        Configuration.subDir = subdirs;

        // check if the one in location/database has already been created before
        Vector<String> directories = getPossibleDataDirectories(subdirs, context);
        for (String dir : directories) {
            Logger.warn(CLASS_NAME, "getExistingDataDirectory", "testing: " + dir);
            // Only a directory that already exists and accepts a test file is chosen; the first
            // match in list order wins.
            if (fileTools.isDirectory(dir, context)) {
                Logger.warn(CLASS_NAME, "getExistingDataDirectory", "exists: " + dir);
                if (fileTools.writeTestFile(dir, context)) {
                    setDataDir(dir);
                    Logger.warn(CLASS_NAME, "getExistingDataDirectory", "use datadir: " + dir);
                    return dir;
                }
            }
        }

        Logger.warn(CLASS_NAME, "getExistingDataDirectory", "no existing datadir found");
        // Shows a user-visible toast even when the caller goes on to create a directory.
        GUI.makeToast("No existing directory found");
        return null;
    }


    /**
     * Guess data-directory for data to be stored on file-system
     *
     * @param subDir
     * @return name of data directory
     */
    public static String guessDataDir(final String subDir[]) {
        return guessDataDir(subDir, null);
    }

    public static String guessDataDir(final String subdirs[], Object context) {
        // Once dataDir is set, it is always returned without any further probing.
        if (dataDir != null) {
            return dataDir;
        }

        // this is the case if dataDir is not fixed defined on OS
        String tmpDir = getExistingDataDirectory(subdirs, context);
        if (tmpDir != null) {
            // directory is already known, set it as datadir if not already done
            Logger.warn(CLASS_NAME, "guessDataDir", "use datadir: " + tmpDir);
            setDataDir(tmpDir);
            return tmpDir;
        }
        // A second probe; it creates each candidate with mkdirs and takes the first one that ends
        // up a directory.
        Vector<String> dirs = getPossibleDataDirectories(subdirs, context);
        for (String dir : dirs) {
            File files = new File(dir);
            files.mkdirs();
            if (files.isDirectory()) {
                setDataDir(dir);
                Logger.warn(CLASS_NAME, "guessDataDir", "use datadir: " + dir);
                return dir;
            }
        }
        Logger.warn(CLASS_NAME, "guessDataDir", "no datadir");
        GUI.makeToast("no directory for storing data found");

        return null;
    }

    /**
     * Convert vector of directories into a vector of writeable directories
     *
     * @param directories      Input: vector of directory-names
     * @param newSubdirectorys
     * @return result: vector of writeable directories
     */
    private static Vector<String> getWriteableDataDirectories(Vector<String> directories, final String newSubdirectorys[], Object context) {
        // For each base dir, walks the subdirectory chain, e.g. base /sd with {"ator","ralrovik"}
        // gives /sd/ator/ralrovik, tests it, then deletes only the levels it created.
        Vector<String> resultDirectories = new Vector<String>();
        for (String dir : directories) {
            // check all directories if they are writeable
            Logger.info(CLASS_NAME, "getWriteableDataDirectories", "check directory: " + dir);

            if (newSubdirectorys != null) {
                // Marks which levels were created by this probe, so cleanup never removes
                // directories that existed before.
                boolean created[] = new boolean[newSubdirectorys.length];
                String currentDir = dir;
                for (int i = 0; i < newSubdirectorys.length; i++) {
                    String subDir = newSubdirectorys[i];
                    String newDir = currentDir;
                    // Does not descend when the base already ends with this subdir or with the
                    // last one, so a base such as /x/ralrovik is not nested again.
                    if (subDir.length() > 0 && !dir.endsWith(subDir) && !dir.endsWith(File.separatorChar + newSubdirectorys[newSubdirectorys.length - 1])) {
                        newDir = fileTools.getSubdir(currentDir, subDir, context);
                    }

                    // When newDir is null, currentDir also becomes null for the later steps.
                    if (newDir == null || !fileTools.isDirectory(newDir, context)) {
                        if (fileTools.createSubdir(currentDir, subDir, context)) {
                            created[i] = true;
                        } else {
                            Logger.info(CLASS_NAME, "getWriteableDataDirectories", "could not create directory: " + newDir);
                        }
                    }
                    currentDir = newDir;
                }
                // Only the full chain is tested; a failing or duplicate directory is skipped and
                // not added to the result.
                if (fileTools.isDirectory(currentDir, context)) {
                    try {
                        // check if we may write to directory
                        if (fileTools.writeTestFile(currentDir, context) == false) {
                            // we cannot write - ignore this one
                            Logger.warn(CLASS_NAME, "getWriteableDataDirectories", "Could not write test.txt in: " + currentDir);
                        } else if (!resultDirectories.contains(currentDir)) {
                            // write check succesfull add to collection
                            resultDirectories.add(currentDir);
                            Logger.warn(CLASS_NAME, "getWriteableDataDirectories", "found writeable directory: " + currentDir);
                        } else {
                            Logger.info(CLASS_NAME, "getWriteableDataDirectories", "not writeable directory: " + currentDir);
                        }
                    } catch (Exception ignore) {
                    }
                }
                // remove the subdirectories created only for testing
                for (int i = newSubdirectorys.length - 1; i >= 0; i--) {
                    String newFile = dir;
                    if (created[i]) {
                        // Rebuilds the parent path of level i from the base dir, since currentDir
                        // already points at the deepest level.
                        for (int k = 0; k < i; k++) {
                            newFile = fileTools.getSubdir(newFile, newSubdirectorys[k], context);
                        }
                        Logger.info(CLASS_NAME, "getWriteableDataDirectories", "remove dir: " + newFile + File.separatorChar + newSubdirectorys[i]);
                        // Logs a warning if removal reports failure or the directory is still
                        // present; either way the loop moves on.
                        if (!fileTools.removeSubdir(newFile, newSubdirectorys[i], context) || fileTools.isDirectory(newFile + File.separatorChar + newSubdirectorys[i], context)) {
                            Logger.warn(CLASS_NAME, "getWriteableDataDirectories", "could not remove dir: " + newFile + File.separatorChar + newSubdirectorys[i]);
                        }
                    } else {
                        Logger.debug(CLASS_NAME, "getWriteableDataDirectories", "dir not created: " + dir + File.separatorChar);
                    }
                }
                if (fileTools.isDirectory(currentDir, context)) {
                    Logger.warn(CLASS_NAME, "getWriteableDataDirectories", "dir exists: " + currentDir);
                }

            } else {
                // Logs a stack trace to show where a caller passed no subdirectories; that base is
                // not returned.
                Logger.warn(CLASS_NAME, "getWriteableDataDirectories", "no subdirs: " + dir, new Exception());
            }
        }

        for (String dir : resultDirectories) {
            Logger.warn(CLASS_NAME, "getWriteableDataDirectories", "writeable directory: " + dir);
        }
        return resultDirectories;
    }

    /**
     * Load configuration - hopefully from file - if not yet loaded, else nothing is done
     */
    private synchronized void loadConfig() {
        // Loads the file lazily on first access; while values are held but no data directory is
        // known, the file is not looked for again.
        if (!this.configLoaded && (Configuration.dataDir != null || this.keyValues.size() == 0)) {
            loadConfigFile();
            this.configLoaded = Configuration.dataDir != null;
        }
    }

    /**
     * Load configuration from file
     */
    public synchronized boolean loadConfigFile() {
        if (Configuration.dataDir == null) {
            Logger.warn(CLASS_NAME, "loadConfigFile", "no datadir");
            // Resolves dataDir as a side effect if subDir is known.
            getDataDir();
            if (Configuration.dataDir == null) {
                return false;
            }
        }
        try {
            String name = fileTools.getFile(Configuration.dataDir, "config.txt", context);
            Logger.warn(CLASS_NAME, "loadConfigFile", "load file: " + name);
            // A missing file returns false and leaves the map unchanged.
            if (name != null && fileTools.isFile(name, context)) {
                InputStream inStream = fileTools.getInputStream(name, context);
                if (inStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                    String line = null;
                    int lineNumber = 0;
                    // Lines are added on top of the current entries; a duplicate key keeps the
                    // last value.
                    while ((line = reader.readLine()) != null) {
                        lineNumber++;
                        parseLine(line, lineNumber);
                    }
                    reader.close();
                    return true;
                }
            } else {
                Logger.warn(CLASS_NAME, "loadConfigFile", "could not load file: " + name);
            }
        } catch (Throwable ex) {
            Logger.warn(CLASS_NAME, "loadConfigFile", ex.toString());
        }
        return false;
    }

    /**
     * parse a configuration-line and store it into config-hashtable
     *
     * @param line
     * @param lineNumber
     */
    private synchronized void parseLine(final String line, final int lineNumber) {
        // Skips comments, blank lines, lines with a leading space and lines without '='.
        if (!line.startsWith("#") && !line.startsWith(" ") && line.length() != 0 && line.indexOf('=') != -1) {
            // The separator is exactly " = ", e.g. "a = b" gives key "a" and value "b"; "a=b" is
            // skipped. The split is at the first occurrence.
            int position = line.indexOf(" = ");
            if (position == -1) {
                // no key-value separator, skip line
                return;
            }
            String key = line.substring(0, position);
            String value = line.substring(position + 3);
            Logger.debug(CLASS_NAME, "parseLine", "line: " + lineNumber + " found: '" + key + "'='" + value + "'");
            this.keyValues.put(key, value);
        }
    }

    /**
     * Save configuration to file
     */
    public synchronized void saveConfigFile() {
        // Without a data directory nothing is written and the in-memory values stay unsaved.
        if (Configuration.dataDir == null) {
            Logger.warn(CLASS_NAME, "saveConfigFile", "no datadir set yet");
            // not safe to store config somewhere
            return;
        }
        String filename = fileTools.getFile(Configuration.dataDir, "config.txt", context);
        try {
            OutputStreamWriter out = new OutputStreamWriter(fileTools.getOutputStream(filename, context));
            out.write("# Configurationfile for RalroVik\n");
            // Header lines start with '#', so parseLine skips them on reload.
            out.write("# Written " + new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()) + "\n");
            Set<String> keys = this.keyValues.keySet();
            List<String> keyList = new ArrayList<String>(keys);
            // sort so we get keys in aphabetical order
            Collections.sort(keyList);
            for (int k = 0; k < keyList.size(); k++) {
                String key = keyList.get(k);
                String value = this.keyValues.get(key);
                // Keys starting with "!" stay in memory only and are never written; the logged
                // entry count still includes them.
                if (!key.startsWith(CONFIG_NO_SAVE)) {
                    out.write(key + " = " + value + "\n");
                }
            }
            out.close();
            Logger.warn(CLASS_NAME, "saveConfigFile", "written to file: " + filename + " entries: " + keyList.size());
        } catch (IOException ex) {
            Logger.warn(CLASS_NAME, "saveConfigFile", "error writing to file: " + filename);
            Logger.warn(CLASS_NAME, "saveConfigFile", ex.toString());
            Logger.warn(CLASS_NAME, "saveConfigFile", new Exception());
        }
    }


    /**
     * Get string value from config at given position
     *
     * @param key Position to get
     * @return Value
     */
    public synchronized String getValue(final String key) {
        // Returns null for a missing key without storing anything.
        loadConfig();
        String value = this.keyValues.get(key);
        if (value == null || VALUE_NONE.equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * Get string value from config at given position
     *
     * @param key Position to get
     * @return Value
     */
    public synchronized String getValue(final String key, final String defaultValue) {
        loadConfig();
        // A missing key is stored with its default and listeners are notified, so a read can fire
        // valueChanged.
        if (this.keyValues.containsKey(key) == false) {
            // set the value to its default
            setValue(key, defaultValue);
            return defaultValue;
        }
        return this.keyValues.get(key);
    }

    /**
     * Get boolean value from config at given position
     *
     * @param key Position to get
     * @return Value
     */
    public synchronized boolean getBooleanValue(final String key) {
        return getBooleanValue(key, false);
    }

    /**
     * Get boolean value from config at given position
     *
     * @param key Position to get
     * @return Value
     */
    public synchronized boolean getBooleanValue(final String key, final boolean defaultValue) {
        loadConfig();
        if (this.keyValues.containsKey(key) == false) {
            // set the value to its default
            setValue(key, defaultValue);
            return defaultValue;
        }
        String value = this.keyValues.get(key);
        // Only TRUE, YES or ON (any case) count as true; any other text, including "1", is false.
        return "TRUE".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value) || "ON".equalsIgnoreCase(value);
    }

    /**
     * Get integer value from config
     *
     * @param key Position to get
     * @return Value, 0 if not found
     */
    public synchronized int getIntValue(final String key) {
        return getIntValue(key, 0);
    }

    /**
     * Get integer value from config
     *
     * @param key Position to get
     * @return Value, default value if not found or not parseable
     */
    public synchronized int getIntValue(final String key, final int defaultValue) {
        loadConfig();
        // A stored value that does not parse returns the default but is not overwritten.
        if (this.keyValues.containsKey(key) == false) {
            // set the value to its default
            setValue(key, defaultValue);
            return defaultValue;
        }
        try {
            return Integer.parseInt(this.keyValues.get(key));
        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }

    /**
     * Get long value from config
     *
     * @param key Position to get
     * @return Value, 0 if not found
     */
    public synchronized long getLongValue(final String key) {
        return getLongValue(key, 0L);
    }

    /**
     * Get long value from config
     *
     * @param key Position to get
     * @return Value, default value if not found or not parseable
     */
    public synchronized long getLongValue(final String key, final long defaultValue) {
        loadConfig();
        if (this.keyValues.containsKey(key) == false) {
            // set the value to its default
            setValue(key, defaultValue);
            return defaultValue;
        }
        try {
            return Long.parseLong(this.keyValues.get(key));
        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }

    /**
     * Get float value from config
     *
     * @param key Position to get
     * @return Value, NaN if not found
     */
    public synchronized float getFloatValue(final String key) {
        // NaN is stored as the text "NaN" for a missing key, which Float.parseFloat reads back as
        // NaN.
        return getFloatValue(key, Float.NaN);
    }

    /**
     * Get float value from config
     *
     * @param key Position to get
     * @return Value, default value if not found or not parseable
     */
    public synchronized float getFloatValue(final String key, final float defaultValue) {
        loadConfig();
        if (this.keyValues.containsKey(key) == false) {
            // set the value to its default
            setValue(key, defaultValue);
            return defaultValue;
        }
        try {
            return Float.parseFloat(this.keyValues.get(key));
        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }

    /**
     * Get double value from config
     *
     * @param key Position to get
     * @return Value, NaN if not found
     */
    public synchronized double getDoubleValue(final String key) {
        return getDoubleValue(key, Double.NaN);
    }

    /**
     * Get double value from config
     *
     * @param key Position to get
     * @return Value, default value if not found or not parseable
     */
    public synchronized double getDoubleValue(final String key, final double defaultValue) {
        loadConfig();
        if (this.keyValues.containsKey(key) == false) {
            // set the value to its default
            setValue(key, defaultValue);
            return defaultValue;
        }
        try {
            return Double.parseDouble(this.keyValues.get(key));
        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }

    /**
     * Set string value in config at given position - without saving the config
     *
     * @param key      Position for setting value
     * @param newValue Value to set
     */
    public synchronized void setValue(final String key, final String newValue) {
        // Changes only memory; the value is lost unless saveConfigFile runs later.
        setValue(key, newValue, false);
    }

    /**
     * Set string value in config at given position
     *
     * @param key      Position for setting value
     * @param newValue Value to set
     * @param persist  true if config should be immediately saved
     */
    public synchronized void setValue(final String key, final String newValue, final boolean persist) {
        loadConfig();
        // A null newValue is stored, and saveConfigFile would write it as the text "null".
        this.keyValues.put(key, newValue);
        if (persist) {
            saveConfigFile();
        }
        // trigger valueChanged
        valueChanged(key, newValue);
    }

    /**
     * Set boolean value in config at given position - without saving the config
     *
     * @param key     Position for setting value
     * @param newValue Value to set
     */
    public synchronized void setValue(final String key, final boolean newValue) {
        setValue(key, newValue, false);
    }

    /**
     * Set boolean value in config at given position
     *
     * @param key      Position for setting value
     * @param newValue Value to set
     * @param persist  true if config should be immediately saved
     */
    public void setValue(final String key, final boolean newValue, final boolean persist) {
        // Unlike the other overloads this method is not synchronized, so it can change the map
        // without holding the lock.
        loadConfig();
        // Stored as "true"/"false", which getBooleanValue reads back correctly.
        this.keyValues.put(key, "" + newValue);
        if (persist) {
            saveConfigFile();
        }
        valueChanged(key, newValue);
    }

    /**
     * Set long value in config at given position - without saving the config
     *
     * @param key      Position for setting value
     * @param newValue Value to set
     */
    public synchronized void setValue(final String key, final long newValue) {
        setValue(key, newValue, false);
    }

    /**
     * Set long value in config at given position
     *
     * @param key      Position for setting value
     * @param newValue Value to set
     * @param persist  true if config should be immediately saved
     */
    public synchronized void setValue(final String key, final long newValue, final boolean persist) {
        loadConfig();
        this.keyValues.put(key, "" + newValue);
        if (persist) {
            saveConfigFile();
        }
        valueChanged(key, newValue);
    }

    /**
     * Set double value in config at given position - without saving the config
     *
     * @param key      Position for setting value
     * @param newValue Value to set
     */
    public synchronized void setValue(final String key, final double newValue) {
        setValue(key, newValue, false);
    }

    /**
     * Set double value in config at given position
     *
     * @param key      Position for setting value
     * @param newValue Value to set
     * @param persist  true if config should be immediately saved
     */
    public synchronized void setValue(final String key, final double newValue, final boolean persist) {
        loadConfig();
        this.keyValues.put(key, "" + newValue);
        if (persist) {
            saveConfigFile();
        }
        valueChanged(key, newValue);
    }

    /**
     * Clear config, delete all key-value pairs and save config to file
     */
    protected synchronized void clearConfig() {
        // Saving right away overwrites config.txt with only the header lines.
        this.keyValues.clear();
        saveConfigFile();
    }


    public void addValueChangedListener(ConfigurationValueChangedListener changedListener) {
        this.changedListener.add(changedListener);
    }

    public void removeValueChangedListener(ConfigurationValueChangedListener changedListener) {
        this.changedListener.remove(changedListener);
    }

    @Override
    public void valueChanged(String key, String newValue) {
        // Listeners run on the caller's thread, usually while the configuration lock is held.
        for (ConfigurationValueChangedListener l : this.changedListener) {
            l.valueChanged(key, newValue);
        }
    }

    @Override
    public void valueChanged(String key, long newValue) {
        for (ConfigurationValueChangedListener l : this.changedListener) {
            l.valueChanged(key, newValue);
        }
    }

    @Override
    public void valueChanged(String key, double newValue) {
        for (ConfigurationValueChangedListener l : this.changedListener) {
            l.valueChanged(key, newValue);
        }
    }

    @Override
    public void valueChanged(String key, boolean newValue) {
        for (ConfigurationValueChangedListener l : this.changedListener) {
            // Runs for every listener on every boolean change, so it can fill the debug log.
            Logger.debug(CLASS_NAME, "valueChanged", l.getClass().getName());
            l.valueChanged(key, newValue);
        }
    }

    /**
     * Returns the static subDir, which stays null until getExistingDataDirectory is called; the
     * subclasses return fixed paths instead.
     */
    public String[] getSubdir() {
        return subDir;
    }

    public FileTools getFileTools() {
        return fileTools;
    }

    public Object getContext() {
        return context;
    }
}
