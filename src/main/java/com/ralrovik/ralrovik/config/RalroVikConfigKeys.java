/*
 * Declares the string keys under which the application's settings are identified, grouped by
 * feature: units, GPS, geocaching and geonames services, opencaching.de, map layers and rendering,
 * the map index database, tracks, POIs, GPX writing, screen, sensors, spoken speedometer
 * announcements, speech, position sharing and last position. Most keys are followed by a
 * _DEFAULT_VALUE constant whose type (int, boolean, float, double or String) matches the setting's
 * value, while a few keys have no default at all. The quoted string, not the constant name, is the
 * key itself. Apart from the two Locale-based defaults, every value is a literal and therefore a
 * compile-time constant that javac copies into the classes using it, so editing one requires
 * recompiling those classes.
 */
package com.ralrovik.ralrovik.config;

import com.ralrovik.libator.ConfigKeys;

import java.util.Locale;

/**
 * Extends ConfigKeys, so any code that references or implements this interface also sees the base
 * keys. Every field here is implicitly public static final.
 */
public interface RalroVikConfigKeys extends ConfigKeys {

    // Units
    String CONFIG_UNIT = "unit";
    /**
     * The default 0 is the same value as CONFIG_UNIT_METER, and CONFIG_UNIT_MILES is 1; these are
     * the only two unit codes declared here, so any other stored integer has no named meaning.
     */
    int CONFIG_UNIT_DEFAULT_VALUE = 0;
    int CONFIG_UNIT_METER = 0;
    int CONFIG_UNIT_MILES = 1;

    // internal
    String CONFIG_RALROVIK_STARTED = "ralrovik.started";
    /**
     * This key, the two access-token removal keys and the user and render map keys start with '!',
     * which sets them apart as a group from the plain dotted keys; the character is part of the
     * key string, so dropping it yields a different key.
     */
    String CONFIG_RALROVIK_RESET = "!ralrovik.reset";

    // developer
    String CONFIG_DEVELOPER_MODE = "developer";
    boolean CONFIG_DEVELOPER_MODE_DEFAULT_VALUE = false;

    // database
    String CONFIG_DB_AUTO_BACKUP = "db.autobackup";
    boolean CONFIG_DB_AUTO_BACKUP_DEFAULT_VALUE = false;

    // GPS
    String CONFIG_GPS_FAKE = "gps.fake";
    boolean CONFIG_GPS_FAKE_DEFAULT_VALUE = false;
    String CONFIG_GPS_USE_NMEA = "gps.useNMEA";
    boolean CONFIG_GPS_USE_NMEA_DEFAULT_VALUE = false;
    String CONFIG_GPS_LOG_NMEA = "gps.logNMEA";
    boolean CONFIG_GPS_LOG_NMEA_DEFAULT_VALUE = false;
    String CONFIG_GPS_UPDATETIME = "gps.updatetime";
    int CONFIG_GPS_UPDATETIME_DEFAULT_VALUE = 0;
    String CONFIG_GPS_ALT_OFFSET = "gps.alt.offset";
    int CONFIG_GPS_ALT_OFFSET_DEFAULT_VALUE = -45;

    // Geocaching
    String CONFIG_GEOCACHING_COM_ALLOWED = "geocaching.com.allowed";
    boolean CONFIG_GEOCACHING_COM_ALLOWED_DEFAULT_VALUE = true;
    String CONFIG_GEOCACHING_COM_STAGING = "geocaching.com.staging";
    boolean CONFIG_GEOCACHING_COM_STAGING_DEFAULT_VALUE = false;
    /**
     * Service endpoints are themselves settings with a URL default, so an endpoint can be pointed
     * elsewhere through configuration; only the default string lives here.
     */
    String CONFIG_GEOCACHING_COM_OAUTHURL = "geocaching.com.oauthUrl";
    String CONFIG_GEOCACHING_COM_OAUTHURL_DEFAULT_VALUE = "https://www.geocaching.com/OAuth/mobileoauth.ashx";
    String CONFIG_GEOCACHING_COM_SEARCHURL = "geocaching.com.searchUrl";
    String CONFIG_GEOCACHING_COM_SEARCHURL_DEFAULT_VALUE = "https://api.groundspeak.com/LiveV6/Geocaching.svc/SearchForGeocaches?format=json";
    String CONFIG_GEOCACHING_COM_WAYPOINTLOGTYPESURL = "geocaching.com.waypointLogUrl";
    String CONFIG_GEOCACHING_COM_WAYPOINTLOGTYPESURL_DEFAULT_VALUE = "https://api.groundspeak.com/LiveV6/Geocaching.svc/CreateFieldNoteAndPublish";
    String CONFIG_GEOCACHING_COM_DISTANCE = "geocaching.com.distance";
    int CONFIG_GEOCACHING_COM_DISTANCE_DEFAULT_VALUE = 20;
    String CONFIG_GEOCACHING_COM_ENTRIES = "geocaching.com.entries";
    int CONFIG_GEOCACHING_COM_ENTRIES_DEFAULT_VALUE = 20;
    String CONFIG_GEOCACHING_LOG_COMMENT = "geocaching.logComment";
    String CONFIG_GEOCACHING_COM_ACCESS_TOKEN = "geocaching.com.accessToken";
    String CONFIG_GEOCACHING_COM_REMOVE_ACCESS_TOKEN = "!geocaching.com.removeAccessToken";

    // GEONAMES
    String CONFIG_GEONAMES_ALLOWED = "geonames.allowed";
    boolean CONFIG_GEONAMES_ALLOWED_DEFAULT_VALUE = true;
    String CONFIG_GEONAMES_DOWNLOAD_LANGUAGE = "geonames.language";
    /**
     * Unlike the literal defaults, this value comes from calling Locale.getDefault().getLanguage()
     * once, when the interface is first initialised, so it holds the JVM's language code at that
     * moment (for example "en") and does not follow later Locale.setDefault calls; it is also not
     * a compile-time constant, so it is read at run time instead of being inlined.
     */
    String CONFIG_GEONAMES_DOWNLOAD_LANGUAGE_DEFAULT_VALUE = Locale.getDefault().getLanguage();
    String CONFIG_GEONAMES_RAW_URL = "geonames.searchUrl";
    /**
     * The query string holds the tokens $lat, $lon, $lang and $rows, which have to be replaced by
     * real values before the URL can be requested; keep these token spellings if the default is
     * edited.
     */
    String CONFIG_GEONAMES_RAW_URL_DEFAULT_VALUE = "http://api.geonames.org/findNearbyWikipediaJSON?lat=$lat&lng=$lon&radius=20&lang=$lang&maxRows=$rows&username=YOUR_GEONAMES_USERNAME&length=16000";
    String CONFIG_GEONAMES_DOWNLOAD_ENTRIES = "geonames.downloadEntires";
    int CONFIG_GEONAMES_DOWNLOAD_ENTRIES_DEFAULT_VALUE = 20;

    // Opencaching.de
    String CONFIG_OPENCACHING_DE_ALLOWED = "opencaching.de.allowed";
    boolean CONFIG_OPENCACHING_DE_ALLOWED_DEFAULT_VALUE = true;
    String CONFIG_OPENCACHING_DE_REQUESTTOKENURL = "opencaching.de.requestTokenUrl";
    String CONFIG_OPENCACHING_DE_REQUESTTOKENURL_DEFAULT_VALUE = "https://www.opencaching.de/okapi/services/oauth/request_token";
    String CONFIG_OPENCACHING_DE_AUTHORIZEURL = "opencaching.de.authorizeUrl";
    String CONFIG_OPENCACHING_DE_AUTHORIZEURL_DEFAULT_VALUE = "https://www.opencaching.de/okapi/services/oauth/authorize";
    String CONFIG_OPENCACHING_DE_ACCESSTOKENURL = "opencaching.de.accessTokenUrl";
    String CONFIG_OPENCACHING_DE_ACCESSTOKENURL_DEFAULT_VALUE = "https://www.opencaching.de/okapi/services/oauth/access_token";

    /**
     * The access token, its secret and the removal key have no default constant declared here,
     * unlike the opencaching.de URLs and flags around them.
     */
    String CONFIG_OPENCACHING_DE_ACCESS_TOKEN = "opencaching.de.accessToken";
    String CONFIG_OPENCACHING_DE_REMOVE_ACCESS_TOKEN = "!opencaching.de.removeAccessToken";
    String CONFIG_OPENCACHING_DE_ACCESS_TOKEN_SECRET = "opencaching.de.accessTokenSecret";
    String CONFIG_OPENCACHING_DE_USE_LOGIN = "opencaching.de.useLogin";
    boolean CONFIG_OPENCACHING_DE_USE_LOGIN_DEFAULT_VALUE = true;
    String CONFIG_OPENCACHING_DE_SEARCHURL = "opencaching.de.searchUrl";
    String CONFIG_OPENCACHING_DE_SEARCHURL_DEFAULT_VALUE = "http://www.opencaching.de/okapi/services/caches/search/nearest";
    String CONFIG_OPENCACHING_DE_GEOCACHESURL = "opencaching.de.geocachesUrl";
    String CONFIG_OPENCACHING_DE_GEOCACHESURL_DEFAULT_VALUE = "http://www.opencaching.de/okapi/services/caches/geocaches";
    String CONFIG_OPENCACHING_DE_WAYPOINTLOGTYPESURL = "opencaching.de.waypointLogUrl";
    String CONFIG_OPENCACHING_DE_WAYPOINTLOGTYPESURL_DEFAULT_VALUE = "http://www.opencaching.de/okapi/services/logs/submit";
    String CONFIG_OPENCACHING_DE_DOWNLOAD_DISTANCE = "opencaching.de.downloadDistance";
    int CONFIG_OPENCACHING_DE_DOWNLOAD_DISTANCE_DEFAULT_VALUE = 20;
    String CONFIG_OPENCACHING_DE_DOWNLOAD_ENTRIES = "opencaching.de.downloadEntires";
    int CONFIG_OPENCACHING_DE_DOWNLOAD_ENTRIES_DEFAULT_VALUE = 20;

    // Map
    // sizes
    String CONFIG_MAP_MAX_IMAGES_IN_QUEUES = "map.maxImageQueueSize";
    int CONFIG_MAP_MAX_IMAGES_IN_QUEUES_DEFAULT_VALUE = 20;
    String CONFIG_MAP_MAX_IMAGE_CACHE_SIZE = "map.image.cache.maxSize";
    int CONFIG_MAP_MAX_IMAGE_CACHE_SIZE_DEFAULT_VALUE = 40;
    String CONFIG_MAP_MAX_DOWNLOAD_THREADS = "map.maxDownloadThreads";
    int CONFIG_MAP_MAX_DOWNLOAD_THREADS_DEFAULT_VALUE = 5;

    // Zoom
    String CONFIG_MAP_DEFAULTZOOM = "map.zoom.default";
    /**
     * CONFIG_MAP_DEFAULTZOOM and CONFIG_MAP_ZOOM are distinct keys with different defaults, 1 and
     * 12, and map.zoom.auto is a third, boolean key, so a shared string prefix does not make them
     * one setting.
     */
    int CONFIG_MAP_DEFAULTZOOM_DEFAULT_VALUE = 1;
    String CONFIG_MAP_ZOOM = "map.zoom";
    int CONFIG_MAP_ZOOM_DEFAULT_VALUE = 12;
    String CONFIG_MAP_AUTOZOOM = "map.zoom.auto";
    boolean CONFIG_MAP_AUTOZOOM_DEFAULT_VALUE = false;
    String CONFIG_MAP_AUTOZOOM_VALUES = "map.autozoom.values";
    /**
     * The default is a list of groups separated by '|', each holding ';'-separated numbers; most
     * groups have two integers, but 30;15;1.5 has a third, fractional field, so the groups do not
     * all have the same number of fields.
     */
    String CONFIG_MAP_AUTOZOOM_VALUES_DEFAULT_VALUE = "0;15|10;17|30;15;1.5|60;15|80;14|100;13|120;12";

    // Center
    String CONFIG_MAP_CENTERED = "map.centered";
    boolean CONFIG_MAP_CENTERED_DEFAULT_VALUE = true;
    String CONFIG_MAP_CENTER_LAT = "map.center.lat";
    /**
     * Map centre latitude and longitude are stored under two separate keys with no default
     * constant, alongside the boolean CONFIG_MAP_CENTERED.
     */
    String CONFIG_MAP_CENTER_LON = "map.center.lon";


    // internal map configuration values
    String CONFIG_MAP_LAYER = "map.layer";
    String CONFIG_MAP_LAYER_COPYRIGHT = "map.layerCopyright";
    String CONFIG_MAP_MAP = "map.map";
    String CONFIG_MAP_MAP_COPYRIGHT = "map.mapCopyright";

    // when user changes manually a map
    String CONFIG_MAP_LAYER_USER = "!map.layerUser";
    String CONFIG_MAP_LAYER_USER_COPYRIGHT = "!map.layerUserCopyright";
    String CONFIG_MAP_MAP_USER = "!map.mapUser";

    // from rendering
    String CONFIG_MAP_LAYER_RENDER = "!map.layerRender";
    String CONFIG_MAP_LAYER_RENDER_COPYRIGHT = "!map.layerRENDERCopyright";
    String CONFIG_MAP_MAP_RENDER = "!map.mapRender";

    // render configuration
    String CONFIG_RALROVIK_MAP_RENDERTHEME = "map.render.theme";
    String CONFIG_RALROVIK_MAP_RENDERTHEME_DEFAULT_VALUE = "osmarender";
    String CONFIG_RALROVIK_MAP_FONTSCALE = "map.font.scale";
    float CONFIG_RALROVIK_MAP_FONTSCALE_DEFAULT_VALUE = 1f;
    String CONFIG_MAP_SCALE = "map.scale";
    float CONFIG_MAP_SCALE_DEFAULT_VALUE = 1f;
    String CONFIG_RALROVIK_MAP_RENDER_CROP = "map.render.crop";
    boolean CONFIG_RALROVIK_MAP_RENDER_CROP_DEFAULT_VALUE = true;

    // map index database options
    String CONFIG_MAP_DATABASE_ENABLE_JOURNAL = "map.db.journal";
    boolean CONFIG_MAP_DATABASE_ENABLE_JOURNAL_DEFAULT_VALUE = false;
    String CONFIG_MAP_DATABASE_RENAME_CORRUPTED = "map.db.rename";
    boolean CONFIG_MAP_DATABASE_RENAME_CORRUPTED_DEFAULT_VALUE = false;
    String CONFIG_MAP_DATABASE_IMAGE_MAX_AGE_IN_DAYS = "map.db.image.maxDays";
    int CONFIG_MAP_DATABASE_IMAGE_MAX_AGE_IN_DAYS_DEFAULT_VALUE = 0;
    String CONFIG_MAP_DATABASE_SAVE_SYNCHRONOUS = "map.db.save.synchronous";
    boolean CONFIG_MAP_DATABASE_SAVE_SYNCHRONOUS_DEFAULT_VALUE = false;
    /**
     * The save and search synchronous flags default to opposite values, false for saving and true
     * for searching.
     */
    String CONFIG_MAP_DATABASE_SEARCH_SYNCHRONOUS = "map.db.search.synchronous";
    boolean CONFIG_MAP_DATABASE_SEARCH_SYNCHRONOUS_DEFAULT_VALUE = true;

    // OpenAndroMaps download
    String CONFIG_MAP_OPENANDROMAPS_URL = "map.openAndroMapsUrl";

    // Map Coordinate format
    String CONFIG_MAP_COORDINATE_FORMAT = "map.coordinate.format";
    int CONFIG_MAP_COORDINATE_FORMAT_DEFAULT_VALUE = 0;
    String CONFIG_MAP_COORDINATE_SHOW = "map.coordinate.show";
    boolean CONFIG_MAP_COORDINATE_SHOW_DEFAULT_VALUE = false;

    // Map COMPASS
    String CONFIG_MAP_COMPASS_METHOD = "map.compass.method";
    int CONFIG_MAP_COMPASS_METHOD_DEFAULT_VALUE = 0;

    // TRACK
    String CONFIG_MAP_TRACK_SHOW = "map.track.show";
    boolean CONFIG_MAP_TRACK_SHOW_DEFAULT_VALUE = true;
    String CONFIG_MAP_TRACK_COLOR = "map.track.color";
    /**
     * The value is negative because the alpha byte 0xFF occupies the top eight bits and sets the
     * sign bit of the 32-bit int: 4278190335 minus 2^32 gives -16776961.
     */
    int CONFIG_MAP_TRACK_COLOR_DEFAULT_VALUE = -16776961; // opaque blue (0xFF0000FF)
    String CONFIG_MAP_TRACK_SIZE = "map.track.size";
    int CONFIG_MAP_TRACK_SIZE_DEFAULT_VALUE = 500;
    String CONFIG_MAP_TRACK_POI_DISTANCE = "map.track.poiDistance";
    int CONFIG_MAP_TRACK_POI_DISTANCE_DEFAULT_VALUE = 1;
    String CONFIG_MAP_TRACK_LINE_SIZE = "map.track.lineSize";
    int CONFIG_MAP_TRACK_LINE_SIZE_DEFAULT_VALUE = 0;

    // POI
    String CONFIG_POI_ALLOWED = "poi.allowed";
    boolean CONFIG_POI_ALLOWED_DEFAULT_VALUE = true;
    String CONFIG_POI_MIN_ZOOM = "poi.minZoom";
    int CONFIG_POI_MIN_ZOOM_DEFAULT_VALUE = 11;
    String CONFIG_POI_MAX_ENTRIES = "poi.maxEntries";
    int CONFIG_POI_MAX_ENTRIES_DEFAULT_VALUE = 100;
    String CONFIG_POI_AUTOLOAD = "poi.autoload";
    boolean CONFIG_POI_AUTOLOAD_DEFAULT_VALUE = true;
    String CONFIG_POI_AUTOLOAD_SEC = "poi.autoload.sec";
    int CONFIG_POI_AUTOLOAD_SEC_DEFAULT_VALUE = 10;
    /**
     * Ends with a dot because it is a prefix rather than a complete key: appending a suffix gives
     * a key of the form poi.show.<suffix>. No default is declared.
     */
    String CONFIG_POI_SHOW_PREFIX = "poi.show.";
    String CONFIG_POI_DOWNLOAD_URL = "poi.downloadUrl";

    // GPX writer
    String CONFIG_GPX_WRITER_ALLOWED = "gpx.allowed";
    boolean CONFIG_GPX_WRITER_ALLOWED_DEFAULT_VALUE = false;
    String CONFIG_GPX_WRITER_SYNC_WRITES = "gpx.syncWrites";
    boolean CONFIG_GPX_WRITER_SYNC_WRITES_DEFAULT_VALUE = false;
    String CONFIG_GPX_LAST_FILE = "gpx.lastFile";
    /**
     * CONFIG_GPX_LAST_FILE and this key differ only by a trailing 's' in both name and string, so
     * they are two separate settings; neither has a default.
     */
    String CONFIG_GPX_LAST_FILES = "gpx.lastFiles";

    // Screen options
    String CONFIG_RALROVIK_SCREEN_ALWAYS_ON = "ralrovik.screenALwaysOn";
    boolean CONFIG_RALROVIK_SCREEN_ALWAYS_ON_DEFAULT_VALUE = true;
    String CONFIG_RALROVIK_SCREEN_ORIENTATION = "ralrovik.screenOrientation";
    int CONFIG_RALROVIK_SCREEN_ORIENTATION_DEFAULT_VALUE = 0;

    // INET allowed
    String CONFIG_INET_ALLOWED = "inet.allowed";
    boolean CONFIG_INET_ALLOWED_DEFAULT_VALUE = true;

    // Sensor
    String CONFIG_SENSOR_COMPASS = "sensor.compasss";
    boolean CONFIG_SENSOR_COMPASS_DEFAULT_VALUE = false;
    String CONFIG_SENSOR_BAROMETER = "sensor.barometer";
    boolean CONFIG_SENSOR_BAROMETER_DEFAULT_VALUE = false;
    String CONFIG_SENSOR_BAROMETER_FAKE = "sensor.barometer.fake";
    boolean CONFIG_SENSOR_BAROMETER_FAKE_DEFAULT_VALUE = false;
    String CONFIG_SENSOR_TEMPERATURE = "sensor.temperature";
    boolean CONFIG_SENSOR_TEMPERATURE_DEFAULT_VALUE = false;
    String CONFIG_SENSOR_HEARTRATE = "sensor.heartrate";
    boolean CONFIG_SENSOR_HEARTRATE_DEFAULT_VALUE = false;
    String CONFIG_SENSOR_UPDATETIME = "sensor.updatetime";
    int CONFIG_SENSOR_UPDATETIME_DEFAULT_VALUE = 200000;

    // ToolTips
    String CONFIG_TOOLTIP_SHOW = "ralrovik.tooltip.show";
    boolean CONFIG_TOOLTIP_SHOW_DEFAULT_VALUE = true;
    String CONFIG_TOOLTIP_LAST_SHOWN = "ralrovik.tooltip.last";
    int CONFIG_TOOLTIP_LAST_SHOWN_DEFAULT_VALUE = 0;

    // GUI
    String CONFIG_RALROVIK_SHOW_MODULE = "ralrovik.module";
    String CONFIG_RALROVIK_GUI_THEME = "ralrovik.gui.theme";
    String CONFIG_RALROVIK_GUI_THEME_DEFAULT_VALUE = "material_black";
    String CONFIG_MENUBAR_SHOW = "ralrovik.menubar.show";
    boolean CONFIG_MENUBAR_SHOW_DEFAULT_VALUE = true;

    // Speedo
    String CONFIG_SPEEDO_AUTOSTART = "speedo.autostart";
    boolean CONFIG_SPEEDO_AUTOSTART_DEFAULT_VALUE = true;

    String CONFIG_SPEEDO_ALTITUDE_FILTER_SIZE = "speedo.altfilter.size";
    int CONFIG_SPEEDO_ALTITUDE_FILTER_SIZE_DEFAULT_VALUE = 15;
    String CONFIG_SPEEDO_POSITION_FILTER_SIZE = "speedo.posfilter.size";
    int CONFIG_SPEEDO_POSITION_FILTER_SIZE_DEFAULT_VALUE = 1;

    /**
     * The speedo.say keys form two parallel sets, one under speedo.say.min and one under
     * speedo.say.km; every boolean in both sets defaults to true, and each set has one integer
     * interval, CONFIG_SPEEDO_SAY_MIN_TIME and CONFIG_SPEEDO_SAY_KM_DIST, both defaulting to 1.
     */
    String CONFIG_SPEEDO_SAY_MIN = "speedo.say.min";
    boolean CONFIG_SPEEDO_SAY_MIN_DEFAULT_VALUE = true;
    String CONFIG_SPEEDO_SAY_MIN_TIME = "speedo.say.min.time";
    int CONFIG_SPEEDO_SAY_MIN_TIME_DEFAULT_VALUE = 1;
    String CONFIG_SPEEDO_SAY_MIN_HEARTRATE = "speedo.say.min.heartrate";
    boolean CONFIG_SPEEDO_SAY_MIN_HEARTRATE_DEFAULT_VALUE = true;

    String CONFIG_SPEEDO_SAY_MIN_DIST = "speedo.say.min.dist";
    boolean CONFIG_SPEEDO_SAY_MIN_DIST_DEFAULT_VALUE = true;
    String CONFIG_SPEEDO_SAY_MIN_DIST_ALL = "speedo.say.min.distAll";
    boolean CONFIG_SPEEDO_SAY_MIN_DIST_ALL_DEFAULT_VALUE = true;

    String CONFIG_SPEEDO_SAY_MIN_AVG_TIME = "speedo.say.min.avgTime";
    boolean CONFIG_SPEEDO_SAY_MIN_AVG_TIME_DEFAULT_VALUE = true;
    String CONFIG_SPEEDO_SAY_KM = "speedo.say.km";
    boolean CONFIG_SPEEDO_SAY_KM_DEFAULT_VALUE = true;
    String CONFIG_SPEEDO_SAY_KM_DIST = "speedo.say.km.dist";
    int CONFIG_SPEEDO_SAY_KM_DIST_DEFAULT_VALUE = 1;
    String CONFIG_SPEEDO_SAY_KM_TIME = "speedo.say.km.time";
    boolean CONFIG_SPEEDO_SAY_KM_TIME_DEFAULT_VALUE = true;
    String CONFIG_SPEEDO_SAY_KM_ALL_TIME = "speedo.say.km.allTime";
    boolean CONFIG_SPEEDO_SAY_KM_ALL_TIME_DEFAULT_VALUE = true;
    String CONFIG_SPEEDO_SAY_KM_AVG_TIME = "speedo.say.km.avgTime";
    boolean CONFIG_SPEEDO_SAY_KM_AVG_TIME_DEFAULT_VALUE = true;
    String CONFIG_SPEEDO_SAY_KM_HEARTRATE = "speedo.say.km.heartrate";
    boolean CONFIG_SPEEDO_SAY_KM_HEARTRATE_DEFAULT_VALUE = true;

    String CONFIG_SPEEDO_SAY_HEARTRATE_TIME = "speedo.say.heartrate.time";
    int CONFIG_SPEEDO_SAY_HEARTRATE_TIME_DEFAULT_VALUE = 10;
    String CONFIG_SPEEDO_SAY_HEARTRATE_LEVEL = "speedo.say.heartrate.lvl";
    int CONFIG_SPEEDO_SAY_HEARTRATE_LEVEL_DEFAULT_VALUE = 0;

    /**
     * The GPS-lost announcement is a boolean switch, default true, paired with an integer key
     * whose default is 5.
     */
    String CONFIG_SPEEDO_SAY_GPS_LOST = "speedo.say.gpslost";
    boolean CONFIG_SPEEDO_SAY_GPS_LOST_DEFAULT_VALUE = true;
    String CONFIG_SPEEDO_SAY_GPS_LOST_TIME = "speedo.say.gpslost.time";
    int CONFIG_SPEEDO_SAY_GPS_LOST_TIME_DEFAULT_VALUE = 5;

    // Speech
    String CONFIG_SPEECH_ALLOWED = "tts.allowed";
    boolean CONFIG_SPEECH_ALLOWED_DEFAULT_VALUE = false;
    String CONFIG_SPEECH_LANGUAGE = "tts.language";
    /**
     * Built the same way as CONFIG_GEONAMES_DOWNLOAD_LANGUAGE_DEFAULT_VALUE, so both defaults
     * start out equal and are both fixed when the interface is initialised.
     */
    String CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE = Locale.getDefault().getLanguage();


    // Position Sharing
    String CONFIG_POSITION_SHARING_ALLOWED = "positionSharing.allowed";
    boolean CONFIG_POSITION_SHARING_ALLOWED_DEFAULT_VALUE = false;
    /**
     * The sharing id and the friends list have no default constant, while the enable flag,
     * interval, show-friends flag and URL each have one.
     */
    String CONFIG_POSITION_SHARING_ID = "positionSharing.id";
    String CONFIG_POSITION_SHARING_MINUTES = "positionSharing.minutes";
    int CONFIG_POSITION_SHARING_MINUTES_DEFAULT_VALUE = 1;
    String CONFIG_POSITION_SHARING_SHOW_FRIENDS = "positionSharing.showFriends";
    boolean CONFIG_POSITION_SHARING_SHOW_FRIENDS_DEFAULT_VALUE = true;
    String CONFIG_POSITION_SHARING_FRIENDS_LIST = "positionSharing.friendsList";
    String CONFIG_POSITION_SHARING_URL = "positionSharing.url";
    String CONFIG_POSITION_SHARING_URL_DEFAULT_VALUE = "https://www.positions.example/api/sendposition.php";

    // PosFinder
    String CONFIG_POSFINDER_ACTIVE = "posfinder.active";
    boolean CONFIG_POSFINDER_ACTIVE_DEFAULT_VALUE = false;
    String CONFIG_POSFINDER_FRIEND_ID = "posfinder.friendId";
    /**
     * An unset friend id defaults to the literal text NONE_VALUE rather than null or an empty
     * string, so a null or empty check alone would not detect the default.
     */
    String CONFIG_POSFINDER_FRIEND_ID_DEFAULT_VALUE = "NONE_VALUE";
    String CONFIG_POSFINDER_LATITIDE = "posfinder.lat";
    /**
     * These latitude and longitude defaults are doubles, 49.1 and 8.1, whereas
     * CONFIG_MAP_CENTER_LAT/LON and CONFIG_GPS_LAST_LAT/LON have no default constant at all.
     */
    double CONFIG_POSFINDER_LATITIDE_DEFAULT_VALUE = 49.1d;
    String CONFIG_POSFINDER_LONGITUDE = "posfinder.lon";
    double CONFIG_POSFINDER_LONGITUDE_DEFAULT_VALUE = 8.1d;

    // Last position
    String CONFIG_GPS_LAST_LAT = "gps.last.lat";
    /**
     * The last known position is split into separate latitude and longitude keys with no default,
     * so both must be present together to give a usable point.
     */
    String CONFIG_GPS_LAST_LON = "gps.last.lon";
}
