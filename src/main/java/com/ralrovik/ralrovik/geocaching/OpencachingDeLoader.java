/*
 * Loads geocaches from two sources into the same store: loadCaches runs in a background thread,
 * asks OKAPI for the cache codes around the map center, then fetches their details in a second
 * request and hands the answer to parseGeocaches, while parseGPX reads a GPX document with the DOM
 * parser. Both paths end in storeCache, which writes each cache to the database and adds it to the
 * map. sendRequest decides per call whether a request is signed with the stored access token or
 * carries only the consumer key. The instance holds no state of its own; all settings are read
 * from the configuration on each call.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads geocaches from opencaching.de (OKAPI) and from GPX files with
 * Groundspeak cache extensions.
 *
 */
public class OpencachingDeLoader implements RalroVikConfigKeys {
    /** class for logging */
    private static final String CLASS_NAME = OpencachingDeLoader.class.getName();
    /** namespace prefixes of GPX and of the Groundspeak cache extension */
    private static final String GPX_NS = "http://www.topografix.com/GPX/";
    /**
     * Both namespaces are matched with startsWith in getElement, so any version path below these
     * prefixes matches, e.g. GPX 1.0 and 1.1 files alike.
     */
    private static final String GROUNDSPEAK_NS = "http://www.groundspeak.com/cache/";
    /** OKAPI fields of services/caches/geocaches */
    private static final String FIELDS = "code|name|location|type|status|difficulty|terrain|size2|description|hint2|url|latest_logs";

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot create two
     * instances.
     */
    private static OpencachingDeLoader INSTANCE = null;

    /**
     * @return the single instance of this class.
     */
    public static synchronized OpencachingDeLoader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OpencachingDeLoader();
        }
        return INSTANCE;
    }

    /**
     * @return true, if an access token for opencaching.de is stored
     */
    public static boolean isLoggedIn() {
        // The token is read fresh on each call, so a token stored by a login in another thread
        // counts from the next request on.
        String accessToken = ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_ACCESS_TOKEN);

        // A missing value and Configuration.VALUE_NONE both mean not logged in.
        return accessToken != null && !accessToken.equals(Configuration.VALUE_NONE);
    }

    /**
     * Sends an OKAPI request: signed with the stored access token when logged in,
     * otherwise with the consumer key only (Level 1).
     * @param request the request
     * @return the body of the answer
     */
    static String sendRequest(OAuthRequest request) {
        // Checked per request, so requests sent while a login is still running go out unsigned
        // (Level 1).
        if (isLoggedIn()) {
            Token accessToken = new Token(ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_ACCESS_TOKEN),
                    ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_ACCESS_TOKEN_SECRET, ""));
            OpencachingDeOauth.getInstance().getService().signRequest(accessToken, request);
        } else {
            // Without a login OKAPI identifies the application by this query parameter alone.
            request.addQuerystringParameter("consumer_key", OpencachingDeOauth.CONSUMER_KEY);
        }
        // Both timeouts use the geocaching.com setting, in milliseconds.
        request.setConnectTimeout(GeocachingComActions.timeout, TimeUnit.MILLISECONDS);
        request.setReadTimeout(GeocachingComActions.timeout, TimeUnit.MILLISECONDS);

        Response response = request.send();
        Logger.debug(CLASS_NAME, "sendRequest", "returncode: " + response.getCode());

        // The status code is only logged; an error body is returned like any other, and the
        // caller's JSON parsing then fails or reads it.
        return response.getBody();
    }

    /**
     * Loads the caches around the map center in a background thread.
     */
    public void loadCaches() {
        // Network access runs off the UI thread; every outcome, success or exception, ends in an
        // information dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = null;
                try {
                    OAuthRequest request = new OAuthRequest(Verb.GET, ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_SEARCHURL, CONFIG_OPENCACHING_DE_SEARCHURL_DEFAULT_VALUE));
                    // OKAPI expects the center as "lat|lon".
                    request.addQuerystringParameter("center", MapDataAndroid.getInstance().getCenterPosition().getLatitude() + "|" + MapDataAndroid.getInstance().getCenterPosition().getLongitude());
                    // radius in km
                    request.addQuerystringParameter("radius", "" + ConfigurationAndroid.getInstance().getLongValue(CONFIG_OPENCACHING_DE_DOWNLOAD_DISTANCE, CONFIG_OPENCACHING_DE_DOWNLOAD_DISTANCE_DEFAULT_VALUE));
                    request.addQuerystringParameter("limit", "" + ConfigurationAndroid.getInstance().getLongValue(CONFIG_OPENCACHING_DE_DOWNLOAD_ENTRIES, CONFIG_OPENCACHING_DE_DOWNLOAD_ENTRIES_DEFAULT_VALUE));

                    Logger.info(CLASS_NAME, "loadCaches", "search: " + request.getCompleteUrl());
                    content = sendRequest(request);
                    // A missing "results" key throws a JSONException, which the catch below turns
                    // into a dialog.
                    JSONArray codes = new JSONObject(content).getJSONArray("results");
                    int count = 0;

                    // With no codes found the detail request is skipped and 0 caches are reported.
                    if (codes.length() > 0) {
                        StringBuilder cacheCodes = new StringBuilder();
                        for (int idx = 0; idx < codes.length(); idx++) {
                            // Joins the codes with "|", e.g. ["OC1", "OC2"] gives "OC1|OC2".
                            cacheCodes.append(idx > 0 ? "|" : "").append(codes.getString(idx));
                        }

                        request = new OAuthRequest(Verb.GET, ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_GEOCACHESURL, CONFIG_OPENCACHING_DE_GEOCACHESURL_DEFAULT_VALUE));
                        request.addQuerystringParameter("cache_codes", cacheCodes.toString());
                        // is_found needs the user, so only with a login (Level 3)
                        request.addQuerystringParameter("fields", isLoggedIn() ? FIELDS + "|is_found" : FIELDS);
                        content = sendRequest(request);
                        // The searched codes are passed along so the answer, an object keyed by
                        // code, is read in search order.
                        count = parseGeocaches(codes, new JSONObject(content));
                    }

                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE), String.format(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_FOUND_N_CACHES), count));
                } catch (Exception e) {
                    // content holds the last answer received, or null when the first request
                    // failed before any answer.
                    Logger.warn(CLASS_NAME, "loadCaches", "content: " + content);
                    Logger.warn(CLASS_NAME, "loadCaches", e);
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE), e.toString());
                }
            }
        }).start();
    }

    /**
     * parse the answer of services/caches/geocaches (an object keyed by cache code).
     * @param codes the cache codes searched
     * @param data the answer
     * @return number of caches stored
     * @throws Exception on a malformed answer
     */
    private int parseGeocaches(JSONArray codes, JSONObject data) throws Exception {
        int count = 0;

        // Iterates the searched codes, not the answer's keys, so keys the search did not return
        // are ignored.
        for (int idx = 0; idx < codes.length(); idx++) {
            JSONObject jsonGeocache = data.optJSONObject(codes.getString(idx));

            // unknown codes are answered with null
            if (jsonGeocache == null) {
                continue;
            }
            // getString throws on a missing field, which aborts the rest of the parse; caches
            // stored before that stay stored, and loadCaches reports the exception instead of a
            // count.
            Logger.info(CLASS_NAME, "parseGeocaches", "ID: " + jsonGeocache.getString("code") + " name: " + jsonGeocache.getString("name"));

            // location is "lat|lon"
            String[] location = jsonGeocache.getString("location").split("\\|");
            // split takes a regex, hence the escaped "|"; "52.5|13.4" yields latitude 52.5 and
            // longitude 13.4.
            PoiGeoCache geocache = new PoiGeoCache(Double.parseDouble(location[0]), Double.parseDouble(location[1]), jsonGeocache.getString("name"), jsonGeocache.getString("code"));

            geocache.setType(jsonGeocache.getString("type"));
            // Any status other than exactly "Available" overrides the type, so such caches are
            // shown as unavailable.
            if (!"Available".equals(jsonGeocache.getString("status"))) {
                geocache.setType("CACHEUNAVAILABLE");
            }
            // is_found is only requested with a login; without one it is absent and the cache
            // counts as not found.
            geocache.setFoundByUser(jsonGeocache.optBoolean("is_found", false));
            geocache.setDifficulty((float) jsonGeocache.getDouble("difficulty"));
            geocache.setTerrain((float) jsonGeocache.getDouble("terrain"));
            geocache.setContainer(jsonGeocache.getString("size2"));
            geocache.setDescription(jsonGeocache.getString("description"));
            geocache.setHint(jsonGeocache.getString("hint2"));
            geocache.setExternalUrl(jsonGeocache.getString("url"));

            JSONArray logs = jsonGeocache.optJSONArray("latest_logs");
            for (int logIdx = 0; logs != null && logIdx < logs.length(); logIdx++) {
                JSONObject jsonLog = logs.getJSONObject(logIdx);
                // Each log becomes "type<hr/>date<hr/>comment" in one string.
                geocache.addLog(new PoiGeoCacheLog(geocache, jsonLog.getString("type") + "<hr/>" + jsonLog.getString("date") + "<hr/>" + jsonLog.getString("comment")));
            }

            storeCache(geocache);
            // Counted only after storing, so the count is the number of caches actually written.
            count++;
        }
        return count;
    }

    /**
     * parse a GPX file with Groundspeak cache extensions (as OKAPI's
     * services/caches/formatters/gpx writes it); waypoints without a cache
     * extension are skipped.
     * @param gpx content of the file
     * @throws Exception if the file can not be parsed
     */
    public void parseGPX(byte[] gpx) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getNamespaceURI returns null and getElement would find
        // nothing.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(gpx));

        // "*" matches wpt elements of any namespace anywhere in the document.
        NodeList wpts = document.getElementsByTagNameNS("*", "wpt");
        int count = 0;

        for (int idx = 0; idx < wpts.getLength(); idx++) {
            Element wpt = (Element) wpts.item(idx);
            // getElement searches all descendants, so the cache extension is found at any depth
            // below the waypoint, e.g. inside an extensions element.
            Element cache = getElement(wpt, GROUNDSPEAK_NS, "cache");

            if (cache == null) {
                continue;
            }
            // The GPX name holds the cache code and the Groundspeak name the title; the namespace
            // filter keeps the two apart although both are called "name".
            String code = getText(wpt, GPX_NS, "name");
            String name = getText(cache, GROUNDSPEAK_NS, "name");
            Logger.info(CLASS_NAME, "parseGPX", "ID: " + code + " name: " + name);

            // A missing lat or lon attribute reads as an empty string, so parseDouble throws and
            // the whole import stops after the caches already stored.
            PoiGeoCache geocache = new PoiGeoCache(Double.parseDouble(wpt.getAttribute("lat")), Double.parseDouble(wpt.getAttribute("lon")), name, code);

            geocache.setType(getText(cache, GROUNDSPEAK_NS, "type"));
            // Only an explicit "False" in any letter case marks the cache unavailable; a missing
            // attribute keeps the type.
            if ("False".equalsIgnoreCase(cache.getAttribute("available"))) {
                geocache.setType("CACHEUNAVAILABLE");
            }
            // Whether the user found the cache is taken from the waypoint symbol.
            geocache.setFoundByUser("Geocache Found".equals(getText(wpt, GPX_NS, "sym")));
            geocache.setDifficulty(getText(cache, GROUNDSPEAK_NS, "difficulty"));
            geocache.setTerrain(getText(cache, GROUNDSPEAK_NS, "terrain"));
            geocache.setContainer(getText(cache, GROUNDSPEAK_NS, "container"));
            geocache.setDescription(getText(cache, GROUNDSPEAK_NS, "long_description"));
            geocache.setHint(getText(cache, GROUNDSPEAK_NS, "encoded_hints"));
            // GPX 1.0 has <url>, GPX 1.1 <link href="...">
            Element link = getElement(wpt, GPX_NS, "link");
            // Prefers the href of a GPX 1.1 link and falls back to the text of a GPX 1.0 url,
            // which is "" when neither exists.
            geocache.setExternalUrl(link != null ? link.getAttribute("href") : getText(wpt, GPX_NS, "url"));

            // The "*" search also returns log elements of other namespaces, hence the prefix check
            // below.
            NodeList logs = cache.getElementsByTagNameNS("*", "log");
            for (int logIdx = 0; logIdx < logs.getLength(); logIdx++) {
                Element log = (Element) logs.item(logIdx);
                if (log.getNamespaceURI() != null && log.getNamespaceURI().startsWith(GROUNDSPEAK_NS)) {
                    geocache.addLog(new PoiGeoCacheLog(geocache, getText(log, GROUNDSPEAK_NS, "type") + "<hr/>" + getText(log, GROUNDSPEAK_NS, "date") + "<hr/>" + getText(log, GROUNDSPEAK_NS, "text")));
                }
            }

            storeCache(geocache);
            count++;
        }
        // The count is only logged; unlike loadCaches no dialog is shown.
        Logger.info(CLASS_NAME, "parseGPX", "caches imported: " + count);
    }

    /**
     * @return the first element below parent with the given name and namespace prefix, or null
     */
    private static Element getElement(Element parent, String namespacePrefix, String localName) {
        // Returns matches in document order, so the first element with the wanted prefix wins,
        // even when it is nested deeper than a later one.
        NodeList list = parent.getElementsByTagNameNS("*", localName);

        for (int idx = 0; idx < list.getLength(); idx++) {
            Node node = list.item(idx);
            // Elements without a namespace never match.
            if (node.getNamespaceURI() != null && node.getNamespaceURI().startsWith(namespacePrefix)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * @return the trimmed text of the first element below parent with the given name and namespace prefix, or ""
     */
    private static String getText(Element parent, String namespacePrefix, String localName) {
        Element element = getElement(parent, namespacePrefix, localName);

        // A missing element yields "", so setters receive an empty string rather than null.
        return element == null ? "" : element.getTextContent().trim();
    }

    /**
     * store the cache and show it on the map.
     * @param geocache the cache
     */
    private void storeCache(PoiGeoCache geocache) {
        // Set here for both paths, so GPX imports are marked as opencaching.de caches too.
        geocache.setSource(PoiGeoCache.Source.OPENCACHING_DE);
        // Zoom values are computed before storing, so the database row and the map entry carry
        // them.
        geocache.calculateZoom20Values();

        // Written to the database before the cache is added to the map.
        GcDatabaseAndroid.getInstance().insertOrUpdatePoi(geocache);
        MapDataAndroid.getInstance().addPoi(geocache);
    }
}
