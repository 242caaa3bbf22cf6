/*
 * Queries the geocaching.com search service for caches around the current map centre, and turns
 * the JSON reply into PoiGeoCache objects that are stored in the database and added to the map. It
 * also starts sending a log for a cache. searchGeocaches and sendLog both first call the
 * GeocachingComOauth singleton and then read the token from ConfigurationAndroid, stopping with a
 * login dialog when the token is missing or NONE_VALUE. The search sends its POST on a new thread,
 * saves the raw reply to a tmp file and passes the text to searchGeocachesParseJSON. That method
 * can reset the stored token on error status codes, so the next call asks for login again. Errors
 * are logged and shown in an InformationDialog rather than thrown to the caller.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Actions on Geocaching.com.
 *
 */
public class GeocachingComActions implements RalroVikConfigKeys {
    /** class for logging */
    private static final String CLASS_NAME = GeocachingComActions.class.getName();
    /** connect and read timeout */
    protected static int timeout = 60 * 1000;

    /**
     * search geocaches.
     */
    public static synchronized void searchGeocaches() {
        // Any return value of getAccessToken is ignored; the check below reads the token from the
        // configuration instead.
        GeocachingComOauth oauth = GeocachingComOauth.getInstance();
        oauth.getAccessToken();

        String accessToken = ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken");

        // A missing key and the NONE_VALUE marker both count as not logged in; NONE_VALUE is also
        // what searchGeocachesParseJSON writes back on access errors.
        if (accessToken == null || accessToken.equals("NONE_VALUE")) {
            Logger.info(CLASS_NAME, "searchGeocaches", "access token does not exist yet");
            InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_LOGIN_FIRST));
            return;
        }

        Logger.debug(CLASS_NAME, "searchGeocaches", "access token exists");

        // The network work runs on its own thread, so the synchronized lock on this method covers
        // only the token check and starting the thread, not the request; results and errors are
        // reported from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The configured URL is used unless the staging flag is set, which replaces it
                // with the fixed staging endpoint whatever geocaching.com.searchUrl holds.
                String searchUrl = ConfigurationAndroid.getInstance().getValue("geocaching.com.searchUrl", "https://api.groundspeak.com/LiveV6/Geocaching.svc/SearchForGeocaches?format=json");

                if (ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.staging", false)) {
                    searchUrl = "https://staging.api.groundspeak.com/Live/v6Beta/geocaching.svc/SearchForGeocaches?format=json";
                }

                Logger.info(CLASS_NAME, "searchGeocaches", "try to get caches from: " + searchUrl);

                Logger.debug(CLASS_NAME, "searchGeocaches", "before POST");
                // The body is built by string concatenation. The distance setting is multiplied by
                // 1000 for DistanceInMeters, so the fallback 20 becomes 20000. MaxPerPage also
                // falls back to 20. The coordinates are the map centre at the moment the thread
                // runs, and the token is read from the configuration again here.
                String parameters = "{\n" + //
                        "\"AccessToken\":\"" + ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken", "") + "\",\n" + //
                        "\"IsLite\":false,\n" + //
                        "\"MaxPerPage\":" + ConfigurationAndroid.getInstance().getLongValue("geocaching.com.entries", 20) + ",\n" + //
                        "\"PointRadius\":{\n" + //
                        "  \"DistanceInMeters\":" + ConfigurationAndroid.getInstance().getLongValue("geocaching.com.distance", 20) * 1000 + ",\n" + //
                        "  \"Point\":{\n" + //
                        "    \"Latitude\":" + MapDataAndroid.getInstance().getCenterPosition().getLatitude() + ",\n" + //
                        "    \"Longitude\":" + MapDataAndroid.getInstance().getCenterPosition().getLongitude() + "\n" + //
                        "  }\n}\n}";
                Logger.debug(CLASS_NAME, "searchGeocaches", parameters);

                InputStream is = null;
                // Collects the whole reply; it stays empty when the request fails, and that empty
                // text still reaches the parser further down.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    URL url = new URL(searchUrl);
                    URLConnection conn = url.openConnection();

                    // Connect and read both use the shared timeout of 60 * 1000 = 60000 ms.
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Content-Length", "" + parameters.length());
                    // Enabling output makes an HttpURLConnection send a POST carrying the body
                    // written below.
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    os.write(parameters.getBytes("ASCII"));
                    os.close();

                    if (conn instanceof HttpURLConnection) {
                        HttpURLConnection httpConn = (HttpURLConnection) conn;
                        // The response code only feeds the debug log; an error status from the
                        // server surfaces as an IOException from getInputStream, handled in the
                        // catch below.
                        int returnCode = httpConn.getResponseCode();

                        Logger.debug(CLASS_NAME, "searchGeocaches", "returncode: " + returnCode);
                    }

                    is = conn.getInputStream();
                } catch (IOException ioe) {
                    // After a failure the input stream stays null, so the read step is skipped and
                    // the empty buffer flows on.
                    Logger.warn(CLASS_NAME, "searchGeocaches", ioe);
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), ioe.toString());
                }

                try {
                    if (is != null) {
                        byte[] buffer = new byte[4096];
                        int len;

                        // Reads in 4096-byte chunks until read returns -1 at end of stream.
                        while ((len = is.read(buffer)) > 0) {
                            baos.write(buffer, 0, len);
                        }
                    }
                } catch (IOException ioe) {
                    Logger.warn(CLASS_NAME, "searchGeocaches", ioe);
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), ioe.toString());
                } finally {
                    // Close failures are ignored because the bytes already read are kept in baos.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }

                Logger.debug(CLASS_NAME, "searchGeocaches", "found bytes: " + baos.size());

                try {
                    // The decoded answer is only built when debug logging is on, which avoids a
                    // second full copy of the reply otherwise.
                    if (Logger.isDebugEnabled(CLASS_NAME)) {
                        Logger.debug(CLASS_NAME, "searchGeocaches", "answer: " + new String(baos.toByteArray(), "UTF-8"));
                    }

                    // Saving the raw reply is optional: with no data directory it is skipped and
                    // parsing still happens. The file geocachingcom.json in the tmp directory is
                    // overwritten by each search.
                    String dataDir = getDataDir();
                    if (dataDir != null) {
                        try {
                            FileOutputStream fos = new FileOutputStream(dataDir + File.separatorChar + "geocachingcom.json");

                            fos.write(baos.toByteArray());
                            fos.close();
                        } catch (IOException ieo) {
                            Logger.warn(CLASS_NAME, "searchGeocaches", ieo);
                        }
                    }

                    // The bytes are decoded as UTF-8 for parsing; for an empty reply the JSON
                    // parse fails on the empty text and searchGeocachesParseJSON shows its own
                    // error dialog.
                    searchGeocachesParseJSON(new String(baos.toByteArray(), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    Logger.warn(CLASS_NAME, "searchGeocaches", uee);
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), uee.toString());
                }
            }

            /**
             * get the datadir.
             * @return datadir
             */
            private String getDataDir() {
                // Returns null and shows a toast when ator.dataDir is unset or NONE_VALUE;
                // otherwise returns its tmp subdirectory, creating it with mkdirs if it does not
                // exist yet.
                String res = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
                String tmpDir = null;

                if (res != null && !res.equals("NONE_VALUE")) {
                    tmpDir = res + File.separatorChar + "tmp";

                    File tmpDirFile = new File(tmpDir);

                    if (!tmpDirFile.exists()) {
                        tmpDirFile.mkdirs();
                    }

                    return tmpDir;
                } else {
                    Logger.warn(CLASS_NAME, "getDataDir", "could not get datadir: " + res);
                    RalroVikApp.makeToast(RalroVikApp.getStringStatic(R.string.NO_DATA_DIR));
                }

                return null;
            }
        }).start();
    }

    /**
     * parse JSON answer of the geocaching.com search.
     *
     * @param content JSON formatted String
     */
    public static synchronized void searchGeocachesParseJSON(String content) {
        // An exception from any call below, such as a missing JSON key, an unparsable date or a
        // failing store call, ends in the final catch. Caches handled before the failure stay
        // stored and on the map.
        try {

            JSONObject data = new JSONObject(content);

            JSONObject status = data.getJSONObject("Status");
            int statusCode = status.getInt("StatusCode");

            Logger.info(CLASS_NAME, "searchGeocachesParseJSON", "status:" + status.getString("StatusMessage") + " code: " + statusCode);

            // Status code 0 is treated as success; every other code goes to the switch further
            // down.
            if (statusCode == 0) {

                JSONArray array = data.getJSONArray("Geocaches");
                int count = 0;

                // With an empty Geocaches array nothing is stored and no result dialog appears.
                if (array.length() > 0) {
                    for (int idx = 0; idx < array.length(); idx++) {
                        JSONObject jsonGeocache = array.getJSONObject(idx);
                        // count feeds the final dialog, which is only reached when every entry was
                        // handled, so it then equals the array length.
                        count++;
                        Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "cache: " + jsonGeocache.toString());
                        Logger.info(CLASS_NAME, "searchGeocachesParseJSON", "ID: " + jsonGeocache.getString("Code") + " name: " + jsonGeocache.getString("Name"));
                        Logger.trace(CLASS_NAME, "searchGeocachesParseJSON", "LongDescription: " + jsonGeocache.getString("LongDescription"));

                        Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "Latitude: " + jsonGeocache.getDouble("Latitude"));
                        Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "Longitude: " + jsonGeocache.getDouble("Longitude"));

                        PoiGeoCache geocache = new PoiGeoCache(jsonGeocache.getDouble("Latitude"), jsonGeocache.getDouble("Longitude"), jsonGeocache.getString("Name"), jsonGeocache.getString("Code"));

                        JSONObject jsonType = jsonGeocache.getJSONObject("CacheType");
                        String type = jsonType.getString("GeocacheTypeName");

                        // This type is overwritten just below with CACHEUNAVAILABLE when Available
                        // is false, so that marker takes precedence over the type name from the
                        // reply.
                        geocache.setType(type);
                        Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "type: " + type);
                        
                        // if available is false, the cache is not available
                        if (!jsonGeocache.getBoolean("Available")) {
                        	geocache.setType("CACHEUNAVAILABLE");
                        }
                        
                        boolean found = jsonGeocache.getBoolean("HasbeenFoundbyUser");

                        geocache.setFoundByUser(found);
                        Logger.info(CLASS_NAME, "searchGeocachesParseJSON", jsonGeocache.getString("Name") + ": found by user: " + geocache.isFoundByUser());

                        // Difficulty and terrain are only set when the value is zero or above; a
                        // negative value leaves whatever the PoiGeoCache already holds.
                        if (jsonGeocache.getDouble("Difficulty") >= 0) {
                            double difficulty = jsonGeocache.getDouble("Difficulty");

                            Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "difficulty: " + difficulty);
                            geocache.setDifficulty((float) difficulty);
                        }

                        if (jsonGeocache.getDouble("Terrain") >= 0) {
                            double terrain = jsonGeocache.getDouble("Terrain");

                            Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "terrain: " + terrain);
                            geocache.setTerrain((float) terrain);
                        }

                        JSONObject jsonContainer = jsonGeocache.getJSONObject("ContainerType");

                        // An empty ContainerType object is skipped instead of failing on a missing
                        // ContainerTypeName key.
                        if (jsonContainer.length() > 0) {
                            String container = jsonContainer.getString("ContainerTypeName");
                            Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "container: " + container);

                            geocache.setContainer(container);
                        }

                        geocache.setDescription(jsonGeocache.getString("LongDescription"));
                        geocache.setHint(jsonGeocache.getString("EncodedHints"));

                        // The external URL is the fixed details page with the cache code appended
                        // as the wp parameter.
                        geocache.setExternalUrl("http://www.geocaching.com/seek/cache_details.aspx?wp=" + jsonGeocache.getString("Code"));

                        geocache.calculateZoom20Values();
                        geocache.setSource(PoiGeoCache.Source.GEOCACHING_COM);
                        
                        // Each entry of GeocacheLogs becomes a PoiGeoCacheLog attached to the
                        // cache before insertOrUpdatePoi is called.
                        JSONArray ccArray = jsonGeocache.getJSONArray("GeocacheLogs");

                        for (int ccIdx = 0; ccIdx < ccArray.length(); ccIdx++) {
                            JSONObject jsonCC = ccArray.getJSONObject(ccIdx);
                            Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", jsonCC.toString());

                            String text = jsonCC.getString("LogText");
                            Logger.trace(CLASS_NAME, "searchGeocachesParseJSON", "text: " + text);
                            String dateStr = jsonCC.getString("VisitDate");
                            
                            // extract the milliseconds between "(" and ")", without the timezone offset
                            int firstIndex = dateStr.indexOf("(");
                            
                            // Trace for a value like /Date(1000+0100)/: cutting after the opening
                            // parenthesis gives 1000+0100)/. Cutting before the closing one gives
                            // 1000+0100, and cutting before the sign leaves 1000, read as epoch
                            // milliseconds. Each cut is skipped when its marker is absent.
                            if (firstIndex >= 0) {
                            	dateStr = dateStr.substring(firstIndex+1);
                            }
                            
                            firstIndex = dateStr.indexOf(")");
                            if (firstIndex >= 0) {
                            	dateStr = dateStr.substring(0,firstIndex);
                            }
                            
                            // indexOf gives -1 for an absent sign, so max picks whichever of '-'
                            // or '+' occurs; if both occur, the cut is made at the later one.
                            firstIndex = Math.max(dateStr.indexOf("-"), dateStr.indexOf("+"));
                            if (firstIndex >= 0) {
                            	dateStr = dateStr.substring(0,firstIndex);
                            }
  
                            // Long.parseLong throws NumberFormatException for anything left that
                            // is not a plain number, and that aborts the whole parse through the
                            // outer catch.
                            Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "date: " + dateStr + " " + Long.parseLong(dateStr) + " " + new Date(Long.parseLong(dateStr)));
                            
                            JSONObject jsonLogType = jsonCC.getJSONObject("LogType");
                            String logType = jsonLogType.getString("WptLogTypeName");

                            Logger.debug(CLASS_NAME, "searchGeocachesParseJSON", "type: " + logType);
                            
                            // The log body joins the type name, the date text and the log text,
                            // separated by <hr/> markers.
                            PoiGeoCacheLog log = new PoiGeoCacheLog(geocache, logType + "<hr/>" + new Date(Long.parseLong(dateStr)).toString() + "<hr/>" + text);
                            
                            geocache.addLog(log);
                        }

                        // updated the values
                        GcDatabaseAndroid.getInstance().insertOrUpdatePoi(geocache);
                        // Each cache is written to the database and added to the map as soon as it
                        // is parsed, not after the whole array.
                        MapDataAndroid.getInstance().addPoi(geocache);
                    }

                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), String.format(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_FOUND_N_CACHES), count));
                }
            } else {
                Logger.warn(CLASS_NAME, "searchGeocachesParseJSON", "wrong status: " + statusCode);
                Logger.info(CLASS_NAME, "searchGeocachesParseJSON", "content: " + content);

                // Code 141 and any code not listed reset the stored token to NONE_VALUE, so the
                // next search or log asks for login again. Code 118 keeps the token and only shows
                // a message.
                switch (statusCode) {
                case 141: // access denied
                	ConfigurationAndroid.getInstance().setValue("geocaching.com.accessToken", "NONE_VALUE", true);
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_ACCESS_DENIED));
                    break;
                case 118: // To many API requests from this user
                	InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_TOO_MANY_REQUESTS));
                    break;
                default:
                	ConfigurationAndroid.getInstance().setValue("geocaching.com.accessToken", "NONE_VALUE", true);
                    // For unlisted codes the server's own StatusMessage is shown to the user.
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), status.getString("StatusMessage"));
                    break;
                }
            }
        } catch (Exception e) {
            // The raw content is logged before the exception, so malformed replies can be
            // inspected.
            Logger.warn(CLASS_NAME, "searchGeocachesParseJSON", content);
            Logger.warn(CLASS_NAME, "searchGeocachesParseJSON", e);
            InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), e.toString());
        }
    }
    
    /**
     * send log.
     * @param geocache id
     * @param logType type of log
     * @param date when?
     * @param comment comment for logging
     */
    public static synchronized void sendLog(final String geocache, final int logType, final long date, final String comment) {
        // Same token check as searchGeocaches. The submission itself runs in LogThread on a new
        // thread, so this method returns before the log is sent and the caller gets no result.
        GeocachingComOauth oauth = GeocachingComOauth.getInstance();
        oauth.getAccessToken();

        String accessToken = ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken");

        if (accessToken == null || accessToken.equals("NONE_VALUE")) {
            Logger.info(CLASS_NAME, "sendLog", "access token does not exist yet");
            InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_LOGIN_FIRST));
            return;
        }

        Logger.debug(CLASS_NAME, "sendLog", "access token exists");
        
        new Thread(new LogThread(geocache, logType, date, comment)).start();
    }
}
