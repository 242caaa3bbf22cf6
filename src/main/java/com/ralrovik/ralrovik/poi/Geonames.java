/*
 * Fetches Wikipedia-linked places near the current map centre from the GeoNames web service and
 * turns each result into a point of interest that is stored in the POI database and added to the
 * map. A caller starts a background thread with downloadAsync. That thread's run calls
 * downloadSync, which builds the query URL from configuration and the map centre, downloads the
 * bytes, saves a copy under the data directory, decodes them as UTF-8 and hands them to parseJSON.
 * parseJSON is public, so stored JSON can also be parsed directly. Failures are reported to the
 * user through toasts or an information dialog instead of being thrown.
 */
package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.map.MapImageFetcher;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geonames API implementation 
 */
public class Geonames implements RalroVikConfigKeys, Runnable {

	/**
	 * Lazily created single instance; getInstance is synchronized so two threads cannot each
	 * create one.
	 */
	private static Geonames INSTANCE = null;
	private final static String CLASS_NAME = Geonames.class.getCanonicalName();
	
	public synchronized static Geonames getInstance () 
	{
		if (INSTANCE == null)
		{
			INSTANCE = new Geonames();
		}
		return INSTANCE;
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private Geonames() 
	{
	    super();
	}

	/**
	 * starts download thread
	 */
	public void downloadAsync() 
	{
		(new Thread(this)).start();		
	}
    
    /**
     * called by Thread. Load data from Server as JSON
     */
    private static synchronized void downloadSync()
    {
        // Download, file and decoding errors all end here with a failure toast and nothing is
        // rethrown. parseJSON catches its own exceptions and shows them separately.
        try 
        {
            String lUrl = getURL();
            byte[] data = MapImageFetcher.downloadURL(lUrl);
            Logger.info(CLASS_NAME, "downloadSync", "downloaded " + data.length + " bytes");
            
            // save json to file
            String dataDir = getDataDir();
            // When no data directory is configured the cache file is skipped but parsing still
            // goes ahead; each download overwrites the previous geonames.json.
            if (dataDir != null) {
            	FileOutputStream fos = new FileOutputStream(dataDir + File.separatorChar + "geonames.json");
            	fos.write(data);
            	fos.close();
            }
            
            String json = new String(data, "UTF-8");
            
            parseJSON(json);
            
            Logger.info(CLASS_NAME, "downloadSync", "parsing json finished");
            
		} 
        catch (Throwable t) 
		{
            RalroVikApp.makeToast(RalroVikApp.getStringStatic(R.string.DISP_GEONAMES_DOWNLOAD_FAILED));
            return;
		}		
    }
    
    /**
     * Constructs a GET query to download geonames.
     * @return
     */
	private static String getURL() 
	{
        // Configured values override the defaults, for example at most 20 rows and the configured
        // default language.
        long maxPois = ConfigurationAndroid.getInstance().getLongValue("geonames.downloadEntires", 20L);

        String lang  = ConfigurationAndroid.getInstance().getValue("geonames.language",
        							CONFIG_GEONAMES_DOWNLOAD_LANGUAGE_DEFAULT_VALUE);
        
        // The template's $lat, $lon, $lang and $rows placeholders are substituted below, so a
        // configured URL must use the same placeholder names.
        String url = ConfigurationAndroid.getInstance()
						.getValue(	"geonames.searchUrl",
								"http://api.geonames.org/findNearbyWikipediaJSON" +
								"?lat=$lat" +
								"&lng=$lon" +
								"&radius=20" +
								"&lang=$lang" +
								"&maxRows=$rows" +
								"&username=GEONAMES_USERNAME" +
								"&length=16000");
        
        // fill in the center coordinate of the map
        url = url.replaceAll("\\$lat", "" + MapDataAndroid.getInstance().getCenterPosition().getLatitude());
        // replaceAll treats its pattern as a regex, so the dollar sign is escaped; "\\$lat" cannot
        // match "$lang" because they differ at the third letter, so the order of replacements does
        // not matter. A centre latitude of 48.2 yields "lat=48.2".
        url = url.replaceAll("\\$lon", "" + MapDataAndroid.getInstance().getCenterPosition().getLongitude());
        url = url.replaceAll("\\$rows", "" + maxPois);
        url = url.replaceAll("\\$lang", "" + lang);
        
        return url;
	}
	
	/**
	 * creates directory for storing temporary geonames data
	 * @return
	 */
	private static String getDataDir() {
		
		// The literal "NONE_VALUE" is treated like an unset value: the user is told and null is
		// returned.
		String datadir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
		
		if (datadir == null || datadir.equals("NONE_VALUE")) {
			Logger.warn(CLASS_NAME, "getDataDir", "could not get datadir: " + datadir);
			RalroVikApp.makeToast(RalroVikApp.getStringStatic(R.string.NO_DATA_DIR));
			return null;
		}
		
		// Files go into a "tmp" subdirectory; mkdirs also creates missing parents, and its result
		// is not checked.
		String outDirPath = datadir + File.separatorChar + "tmp";
		
        File outDir = new File(outDirPath);
        if (!outDir.exists()) {
        	outDir.mkdirs();
        }

        return outDirPath;
	}
	
	/**
	 * parses given json and creates POIs
	 */
	public synchronized static void parseJSON(String json) 
	{
		try {
            JSONObject jsobject = new JSONObject(json);
            
            // A "status" object in the response marks a service error; its message and code are
            // logged and no POIs are created.
            if (jsobject.has("status")) {
            	JSONObject jserr = jsobject.getJSONObject("status");
            	int errcode = jserr.getInt("value"); 
            	Logger.warn(CLASS_NAME, "parseJSON", "status:" + jserr.getString("message") + " code: " + errcode);
            	RalroVikApp.makeToast(RalroVikApp.getStringStatic(R.string.DISP_GEONAMES_DOWNLOAD_FAILED));
            	return;
            }
            
            // A missing "geonames" array throws and ends in the error dialog below. An empty array
            // creates nothing and shows no dialog.
            JSONArray jsarray = jsobject.getJSONArray("geonames");
            if (jsarray.length() > 0) 
            {
                int counter = 0;
                for(int pos = 0; pos < jsarray.length(); pos++) 
                {
                    JSONObject jspoi = jsarray.getJSONObject(pos);
                    // every field is optional
                    counter++;
                    
                    // Absent fields keep these defaults, so an entry without coordinates is still
                    // stored, with NaN latitude and longitude.
                    String summary = "";
                    String title = "";
                    float height = Float.NaN;
                    String feature = "";
                    double lng = Double.NaN;
                    double lat = Double.NaN;        
                    String geonameId = "";
                    
                    String wuri = "";
                    if (jspoi.has("wikipediaUrl")) {
                    	wuri = jspoi.getString("wikipediaUrl");
                    }
                    
                    if (jspoi.has("summary")) {
                    	summary = jspoi.getString("summary");
                    }
                    
                    if (jspoi.has("title")) {
                    	title = jspoi.getString("title");
                    }
                    
                    if (jspoi.has("elevation")) {
                    	// Elevation is read as a string and parsed. A non-numeric value throws,
                    	// which aborts the loop, while POIs already inserted remain.
                    	height = Float.parseFloat(jspoi.getString("elevation"));
                    }
                    
                    if (jspoi.has("feature")) {
                    	feature = jspoi.getString("feature");
                    }
                    
                    if (jspoi.has("geoNameId")) {
                    	geonameId = jspoi.getString("geoNameId");
                    }
                    
                    if (jspoi.has("lng")) {
                    	lng = jspoi.getDouble("lng");
                    }
                    
                    if (jspoi.has("lat")) {
                    	lat = jspoi.getDouble("lat");
                    }	
                    
                    // The GeoNames id becomes the identifier and the title becomes the name.
                    PoiGeonames poi = new PoiGeonames(lat, lng, title, geonameId);
                    poi.calculateZoom20Values();
                    poi.setLastUpdateTime(System.currentTimeMillis());
                    poi.setElevation(height);
                    poi.setDescription(summary);
                    poi.setType(feature);
                    poi.setThumbnailUrl(null);
                    poi.setExternalUrl(wuri);
                    
                    // insert or update
                    PoiDatabaseAndroid.getInstance().insertOrUpdatePoi(poi);
                    MapDataAndroid.getInstance().addPoi(poi);                	
                }

                // tell some statistics
                InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEONAMES),
                		String.format(RalroVikApp.getStringStatic(R.string.DISP_GEONAMES_FOUND_N_POIS), counter));

            }
		}
        catch (Exception e)
        {
        	// The raw JSON is logged for diagnosis, and the user sees the exception text.
        	Logger.warn(CLASS_NAME, "parseJSON", json);
        	Logger.warn(CLASS_NAME, "parseJSON", e);
			InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEONAMES), e.toString());
        }	
	}
	
    /**
     * called by Thread. Load data from Server as JSON
     */
    @Override
    public synchronized  void run() 
	{
        // downloadSync is static synchronized, so concurrent downloads run one after another on
        // the class lock; its nested call to parseJSON takes the same lock again, which is allowed
        // because Java locks are reentrant.
        downloadSync();
	}

}
