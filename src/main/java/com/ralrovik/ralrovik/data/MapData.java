package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.map.MapCalculator;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.ralrovik.positionsharing.PoiFriend;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik.speech.Speech;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * This holds all the data to display. This is main data model for the GUI
 *
 */
public abstract class MapData implements RalroVikConfigKeys
{ 
    /** Logger tag for this class */
    private final static String CLASS_NAME = MapData.class.getName();

    /** maximum zoom */
    private static final float MAX_SCALE = 4.0f;

    /** intent to broadcast if the data changed */
    public static final String BROADCAST_ACTION = "com.ralrovik.data.change";

    /** trace this class? */
    private static final boolean trace = false;

    /** current position of center */
    private final Position centerPosition = new Position(Double.NaN, Double.NaN);

    /** all POIs to show */
    private final List<Poi> pois = Collections.synchronizedList(new Vector<Poi>());
    
    /** all loaded tracks */
    private final List<Track> tracks = Collections.synchronizedList(new Vector<Track>());

    /** pressure history for diagram */
    private final HistoryData pressureHistory = new HistoryData();

    /** heartrate history for diagram */
    private final HistoryData heartrateHistory = new HistoryData(10000);
    
    /** number of heartrate levels to check */
    public final static int HEARTRATE_CHECKS = 5;
    
    /** temperature history for diagram */
    private final HistoryData temperatureHistory = new HistoryData(10000);
    
    /** position do navigate to */
    private final Position destinationPosition = new Position();
    
    /** TRUE if north is up for compass, FALSE if the map is rotated by the heading */
    boolean faceNorth = true;
    
    /** last not moved compass position */
    int oldRotation=0;

    /** compass method  */
    public enum CompassMethod {
        /** compass based on GPS */
        COMPASS_GPS,

        /** compass based on sensor */
        COMPASS_SENSOR,
    
        /** compass based on sensor, with filter */
        COMPASS_SENSOR_FILTERED,
    
        /** compass based on sensor, old method */
        COMPASS_SENSOR_OLD,
    
        /** automatic compass selection */
        COMPASS_AUTO 
    };
    
    /** current compass method */
    private CompassMethod compassMethod = CompassMethod.COMPASS_GPS; 
    
    /** Display orientation */
    public enum ScreenOrientation {
        /** Display orientation AUTO */
        ORIENTATION_AUTO, 
                
        /** Display orientation PORTRAIT */
        ORIENTATION_PORTRAIT,
                
        /** Display orientation LANDSCAPE */
        ORIENTATION_LANDSCAPE
    }
    
    /** current display orientation */
    private ScreenOrientation screenOrientation = ScreenOrientation.ORIENTATION_AUTO;
    
    /** current zoom level */ 
    private int zoomLevel = 12;

    /** current scale factor */ 
    private float scaleFactor = 1.0f;

    /** current autozoom state */ 
    private boolean autoZoom = false;

    /** the currently selected mapserver */
    private MapServer mapServer = new MapServer();
    
    /** OSD text to show */
    private String osdText = null;

    /** the start time for displaying the OSD text (needed for hiding the text) */
    private long osdStartTime=0;

    /** is the map centered at the current position? */
    private boolean positionCentered=true;    
    
    /** prevent to update the POIs too often */
    private long lastPoiUpdateTime=0;

    // --------------------
    /** current air pressure in hPa */
    private float pressure=Float.NaN;
    
    /** the filtered air pressure */
    private FloatFilter pressureFilter=null;
    
    /** maximum pressure */
    private float pressureMax=-500000;
    
    /** minimum pressure */
    private float pressureMin=500000;

    // --------------------
    /** current heartrate in bpm */
    private int heartrate=0;

    /** the filtered heartrate */
    private FloatFilter heartrateFilter=null;
    
    /** maximum heartrate */
    private int heartrateMax=0;

    /** minimum heartrate */
    private int heartrateMin=500;
    
    /** level of last heartrate speak lines */
    private int lastSpokenHeartrate[] = new int[HEARTRATE_CHECKS];
    
    /** time of last heartrate speak */
    private long lastSpokenHeartrateTime=0;

    // --------------------
    /** current temperature in degree Celsius */
    private float temperature=0;
    
    /** the filtered temperature */
    private FloatFilter temperatureFilter=null;
    
    /** maximum temperature */
    private float temperatureMax=-1000;

    /** minimum temperature */
    private float temperatureMin=5000;
    
    // --------------------
    /** destination position defined by a friend */
    private String destinationPositionFriendId = null;
    
    /** no temperature known */
    public static final float TEMPERATURE_MIN = -1000;

    /**
     * Constructor
     */
    protected MapData()
    {
        Logger.info(CLASS_NAME, "MapData", "start");
        
        for (int i=0; i<HEARTRATE_CHECKS; i++) {
            lastSpokenHeartrate[i] = 0;
        }
        
        // The zoom is loaded from config before the mapserver is set, so setMapServer's clamping
        // works on the loaded zoom level.
        zoomLevel = RalroVikFactory.getInstance().getConfig().getIntValue("map.zoom", zoomLevel);
        setMapServer(MapServer.getServerByName(RalroVikFactory.getInstance().getConfig().getValue("map.map", "OSM")));

        autoZoom = RalroVikFactory.getInstance().getConfig().getBooleanValue("map.zoom.auto", false);
        // setCenterPosition clears positionCentered, so the saved centered flag has to be read
        // after it; reversing the order would lose that setting.
        setCenterPosition(RalroVikFactory.getInstance().getConfig().getDoubleValue("map.center.lat", 49.0),
            RalroVikFactory.getInstance().getConfig().getDoubleValue("map.center.lon", 8.0));
        scaleFactor = RalroVikFactory.getInstance().getConfig().getFloatValue("map.scale", scaleFactor);
        positionCentered = RalroVikFactory.getInstance().getConfig().getBooleanValue("map.centered", true);
        setDestinationPositionFromConfig();
        setCompassMethod( RalroVikFactory.getInstance().getConfig().getIntValue("map.compass.method", 0));
        setScreenOrientation(RalroVikFactory.getInstance().getConfig().getIntValue("ralrovik.screenOrientation", 0));
        CoordinateFormatter.getInstance().setCoordinateFormat(
            RalroVikFactory.getInstance().getConfig().getIntValue("map.coordinate.format", 0));
    }

    /**
     * Format compass method to readeble value.
     * @param value compass method
     * @return readable compass method name
     */
    public static String getCompassMethodText(CompassMethod value) {
        String text;
        switch (value) {
        case COMPASS_AUTO:
            text = Text.getText(Text.DISP_CONFIG_COMPASS_AUTO);
            break;
            
        case COMPASS_GPS:
            text = Text.getText(Text.DISP_CONFIG_COMPASS_GPS);
            break;
            
        case COMPASS_SENSOR:
            text = Text.getText(Text.DISP_CONFIG_COMPASS_SENSOR);
            break;
            
        case COMPASS_SENSOR_FILTERED:
            text = Text.getText(Text.DISP_CONFIG_COMPASS_SENSOR_FILTERED);
            break;
            
        case COMPASS_SENSOR_OLD:
            text = Text.getText(Text.DISP_CONFIG_COMPASS_SENSOR_OLD);
            break;
            
        default:
            text = "Unknown";
            break;
        }
        
        return text;
    }
    
    /**
     * Get text representation for screen orientation
     * @param value orientation
     * @return  text representation
     */
    public static String getScreenOrientationText(ScreenOrientation value) {
        String text;
        switch (value) {
        case ORIENTATION_AUTO:
            text = Text.getText(Text.DISP_CONFIG_PORTRAIT_LANDSCAPE_AUTO);
            break;
            
        case ORIENTATION_PORTRAIT:
            text = Text.getText(Text.DISP_CONFIG_PORTRAIT);
            break;

        case ORIENTATION_LANDSCAPE:
            text = Text.getText(Text.DISP_CONFIG_LANDSCAPE);
            break;
            
        default:
            text = "Unknown";
            break;
        }
        
        return text;
    }
    
    /**
     * Reset all values.
     */
    public void reset() {
        pressureHistory.clear();
        pressure=Float.NaN;
        pressureFilter = null;
        pressureMax=-500000;
        pressureMin=500000;

        heartrateHistory.clear();
        heartrate = 0;
        heartrateFilter = null;
        heartrateMax = 0;
        heartrateMin = 500;

        temperatureHistory.clear();
        temperature = 0;
        temperatureFilter = null;
        temperatureMax=-1000;
        temperatureMin=5000;
    }
    
    /**
     * Get the selected mapserver
     * @return mapserver
     */
    public MapServer getMapServer() {
        return mapServer;
    }

    /**
     * Set the mapserver of the map.
     * @param mapServer the new mapServer to set
     */
    public void setMapServer(MapServer mapServer) {
        this.mapServer = mapServer;
        
        // A null server is stored anyway; the later calls that use mapServer do not check for
        // null.
        if (mapServer==null) return;
                
        RalroVikFactory.getInstance().getConfig().setValue("map.map", mapServer.getServerName(), true);

        // show copyright info for this mapserver
        if (!RalroVikFactory.getInstance().getConfig().getBooleanValue("map.mapCopyright_" + mapServer.getServerName())) {
            showMapCopyright();
            RalroVikFactory.getInstance().getConfig().setValue("map.mapCopyright_" + mapServer.getServerName(), true);
        }
        
        adjustZoom();

        dataChanged();
    }

    /**
     * Get the current tile size of the mapserver, 256 if no mapserver is set.
     * @return tile size in pixel
     */
    public int getTileSize() {
        if (mapServer == null) {
            return 256;
        } else {
            return mapServer.getTileSizeX();
        }
    }
    
    /**
     * Store the name of the mapserver in the config only, the current
     * mapserver object is not changed.
     * @param mapServer name of the mapserver
     */
    public void nosetMapServer(String mapServer) {
        // Only the config entry changes; adjustZoom and the zoom limits still use the current
        // server object.
        RalroVikFactory.getInstance().getConfig().setValue("map.map", mapServer, true);
        adjustZoom();
        dataChanged();
    }

    /**
     * Show a dialog with copyright info of the current mapserver. 
     */
    public void showMapCopyright() {
        String copyright = "";
        
        for (int i = 0; i < mapServer.getNrOfLayer(); i++) {
            if (mapServer.getLayer(i).getCopyright() != null) {
                copyright += Text.getText(Text.DISP_MAP_LAYER) + " " + mapServer.getLayerName(i) + ":\n" + 
                        mapServer.getLayer(i).getCopyright();
            }
        }
            
        if (!copyright.isEmpty()) {
            String copyrightText = copyright.replaceAll("\\\\n", "\n");
            GUI.showInformation(String.format(Text.getText(Text.DISP_MAP_COPYRIGHT_TEXT), mapServer.getServerName())+"\n"+copyrightText);
        }
    }

    /**
     * Autozoom, adjust zoom level according to the current speed.
     * default values: "0;15|10;17|30;15;1.5|60;15|80;14|100;13|120;12"
     * @return TRUE if autozoom is active
     */
    public boolean isAutoZoom() {
        return autoZoom;
    }

    /**
     * @param autoZoom the autoZoom to set
     */
    public void setAutoZoom(boolean autoZoom) {
        RalroVikFactory.getInstance().getConfig().setValue("map.zoom.auto", autoZoom);
        if (this.autoZoom != autoZoom) {
            showOsdText(Text.getText(Text.DISP_MAP_AUTOZOOM)+": "+autoZoom);
        }
        this.autoZoom = autoZoom;
    }
    
    /**
     * Get the current center of map display.
     * @return Position on map for rhe center of the map.
     */
    public Position getCenterPosition() {
        // In centered mode the GPS fix is copied into the shared centerPosition object, so callers
        // holding the returned reference see it change; without a fix the last stored center is
        // kept.
        if (positionCentered) { 
            double lat = GpsData.getInstance().getLatitude();
            if (Double.isNaN(lat)) {
                return centerPosition;
            }
            centerPosition.setLatitude(lat);
            centerPosition.setLongitude(GpsData.getInstance().getLongitude());
            return centerPosition;
        } else {
            return centerPosition;
        }
    }

    /**
     * Set the current center of map display.
     * @param lat new latitude position for center
     * @param lon new longitude position for center
     */
    public void setCenterPosition(double lat, double lon) {
        centerPosition.setLatitude(lat);
        centerPosition.setLongitude(lon);
        // Any explicit center switches off following the GPS position; the map.centered config
        // entry is not touched here.
        positionCentered = false;
        RalroVikFactory.getInstance().getConfig().setValue("map.center.lat", lat);
        RalroVikFactory.getInstance().getConfig().setValue("map.center.lon", lon);
    }
    
    /**
     * Change the center of the map by mouse- or touch-drag. move by given
     * number of pixels. This switches off the centered mode.
     * @param x move x pixel in horizontal <br/>
     * negative values: move the map the right <br/>
     * positive values: move the map the left
     * @param y move the center y pixel into vertical <br/>
     * negative values: move the map to the top <br/>
     * positive values: move the map to the bottom
     */
    public void moveCenterPosition(int x, int y) {
        int zoom = getZoomLevel();
        double lon = centerPosition.getLongitude();
        // The stored center is used even in centered mode, so the first drag starts from the last
        // GPS position copied in by getCenterPosition.
        double lat = centerPosition.getLatitude();

        int mapPixelX = MapCalculator.calcPixelX(mapServer, lon, zoom);
        int mapPixelY = MapCalculator.calcPixelY(mapServer, lat, zoom);
        
        // Pixel offsets are divided by the scale factor because the drawn map is stretched by it;
        // at scale 2.0 a 100 pixel drag moves the center by 50 map pixels at the current zoom.
        lon = MapCalculator.pixel2lon(mapServer, (int) (mapPixelX - x / getScaleFactor()), zoom);
        lat = MapCalculator.pixel2lat(mapServer, (int) (mapPixelY - y / getScaleFactor()), zoom);
        
        setCenterPosition( lat, lon);        
        positionCentered = false;
        RalroVikFactory.getInstance().getConfig().setValue("map.centered", false);
        dataChanged();
    }

    /**
     * Get current position which is known. <br/> 
     * Note: this may differ from the center of the map.
     * @return position near current position
     */
    public Position getLastKnownPosition() {
        return new Position(GpsData.getInstance().getLatitude(), GpsData.getInstance().getLongitude());
    }

    /**
     * Get current altitude.
     * @return altitude above normal zero level.
     */
    public double getAltitude() {
        return GpsData.getInstance().getAltitudeMeter();
    }

    /**
     * Get the current zoom level. If autozoom is active, this uses
     * default values based on speed or use config values
     * map.autozoom.values=0;15|10;17|30;15;1.5|60;15|80;14|100;13|120;12"
     * @return zoom level
     */
    public int getZoomLevel() {
        try { 
            if (autoZoom) {
                double kmh = GpsData.getInstance().getSpeedKmh();
                String value = RalroVikFactory.getInstance().getConfig().getValue("map.autozoom.values", "0;15|10;17|30;15;1.5|60;15|80;14|100;13|120;12");
                String[] steps = value.split("\\|");
                // Autozoom steps are read "minKmh;zoom[;scale]" and searched from the last entry
                // backwards, so the first step whose speed threshold is reached wins; the list
                // must be in ascending speed order. Example: at 35 km/h with the default list, the
                // step "30;15;1.5" matches and the zoom is 15.
                for (int i=steps.length-1; i>=0; i--) {
                    String[] parts = steps[i].split(";");
                    // Steps with fewer than two parts are skipped; a non-numeric part throws and
                    // drops to the fixed zoom level via the catch below.
                    if ((parts.length > 1) && (kmh >= Double.parseDouble(parts[0]))) {
                        Logger.debug(CLASS_NAME, "getZoomLevel", "new zoom: " + parts[1]);
                        // The autozoom result is clamped to the current mapserver's range but is
                        // not stored in zoomLevel, so turning autozoom off returns to the last
                        // manual zoom.
                        return adjustZoom(Integer.parseInt(parts[1]));
                    }
                }
            }
        } catch (Throwable t) {
            Logger.warn(CLASS_NAME, "getZoomLevel", t);
        }
    
        return zoomLevel;
    }

    /**
     * Set new zoom level.
     * @param zoomLevel The zoom level to set.
     */
    public void setZoomLevel(int zoomLevel) {
        // The zoom is clamped to the server range before it is saved and shown, so the OSD shows
        // the value that was actually used.
        this.zoomLevel = zoomLevel;
        adjustZoom();
        RalroVikFactory.getInstance().getConfig().setValue("map.zoom", this.zoomLevel, true);
        
        showOsdText(Text.getText(Text.ZOOM_LEVEL) + ": " + this.zoomLevel);
        
        dataChanged();
    }
    
    /**
     * Adjust the zoom level to the allowed zoom level of the current
     * mapserver.
     * @param zoomLevel new zoom level
     * @return corrected zoom level based on current mapserver
     */
    private int adjustZoom(int zoomLevel) {
        if (mapServer.getMinZoomLevel() > zoomLevel) {
            return mapServer.getMinZoomLevel();
        } else if (mapServer.getMaxZoomLevel() < zoomLevel) {
            return mapServer.getMaxZoomLevel();
        } else return zoomLevel;
    }
    
    /**
     * Get highest allowed zoom level for current mapserver.
     * @return maximum zoom level
     */
    public int getMaxZoomLevel() {
        return mapServer.getMaxZoomLevel();
    }

    /**
     * Get lowest allowed zoom level for current mapserver.
     * @return minimum zoom level
     */
    public int getMinZoomLevel() {
        return mapServer.getMinZoomLevel();
    }
        
    /**
     * Adjust the zoom level to the allowed zoom level of the current
     * mapserver.
     */
    private void adjustZoom() {
        zoomLevel = adjustZoom(this.zoomLevel);
    }

    /**
     * Zoom view out. 
     */
    public void zoomOut() {
        setZoomLevel(this.zoomLevel - 1);
        // Manual zoom always turns autozoom off; the zoom was already changed through
        // setZoomLevel.
        setAutoZoom(false);
    }

    /**
     * Zoom view in. 
     */
    public void zoomIn() { 
        setZoomLevel(this.zoomLevel + 1);
        setAutoZoom(false);
    }

    /**
     * Center view at current position.
     */
    public void centerAtPosition() {
        RalroVikFactory.getInstance().getConfig().setValue("map.centered", true);
        this.positionCentered = true;  
        showOsdText(Text.getText(Text.DISP_MAP_POSITION_CENTERED));
        dataChanged();
    }

    /**
     * Center view at current destination.
     */
    public void centerAtDestination() {
        if (RalroVikFactory.getInstance().getConfig().getBooleanValue("posfinder.active", false)) {
            RalroVikFactory.getInstance().getConfig().setValue("map.centered", false);
            positionCentered = false;  
            setCenterPosition(
                RalroVikFactory.getInstance().getConfig().getDoubleValue("posfinder.lat"), 
                RalroVikFactory.getInstance().getConfig().getDoubleValue("posfinder.lon"));
            showOsdText(Text.getText(Text.DISP_MAP_DESTINATION_CENTERED));
            dataChanged();
        }
    }

    /**
     * Get the scale factor which simulates a zoom level between the 
     * several mapserver zoom levels.<br/>
     * <br/>
     * The zoom level of the mapserver has to be included here while
     * generally talking about the map scale factor.
     * 
     * @return scale value between 1.0 and MAX_SCALE
     */
    public float getScaleFactor() {
        if (autoZoom) {
            try {
                double kmh = GpsData.getInstance().getSpeedKmh();
                String value = RalroVikFactory.getInstance().getConfig().getValue("map.autozoom.values", "0;15|10;17|30;15;1.5|60;15|80;14|100;13|120;12");
                String[] steps = value.split("\\|");
                // Same backward search over the same config string as getZoomLevel, so zoom and
                // scale always come from the same step for a given speed.
                for (int i=steps.length-1; i>=0; i--) {
                    String[] parts = steps[i].split(";");
                    if ((parts.length > 1) && (kmh >= Double.parseDouble(parts[0]))) {
                        // A step without a third part uses scale 1 times the configured default,
                        // e.g. "10;17" gives 1 * map.zoom.default.
                        if (parts.length == 2) {
                            // no scale given for this step
                            return 1 * RalroVikFactory.getInstance().getConfig().getIntValue("map.zoom.default", 1);
                         } else {
                             Logger.debug(CLASS_NAME, "getScaleFactor", "new factor: " + parts[1]);
                             // config values
                             return Float.parseFloat(parts[2]) * RalroVikFactory.getInstance().getConfig().getIntValue("map.zoom.default", 1);
                         }
                    }
                }
            } catch (Throwable t) {
                Logger.warn(CLASS_NAME, "getScaleFactor", t);
            }
        }

        // The raw scale is truncated to one decimal before multiplying by the default, e.g. 2.37
        // becomes 2.3, and 2.3 * 2 gives 4.6; the result can therefore exceed MAX_SCALE when
        // map.zoom.default is above 1.
        return ((int)(10*scaleFactor)/10.0f)*RalroVikFactory.getInstance().getConfig().getIntValue("map.zoom.default", 1);
    }

    /**
     * Set the scale factor which simulates a zoom level between the 
     * several mapserver zoom levels.<br/>
     * The method checks for allowed values.
     * @param scaleFactor position in scale range of 1.0 and MAX_SCALE
     */
    public void setScaleFactor(float scaleFactor) {
        // The stored raw value is clamped to 1.0..MAX_SCALE; NaN fails both comparisons and is
        // kept as it is.
        if (scaleFactor > MAX_SCALE) {
            this.scaleFactor = MAX_SCALE;
        } else if (scaleFactor < 1.0f) {
            this.scaleFactor = 1.0f;
        } else {
            this.scaleFactor = scaleFactor;
        }
        RalroVikFactory.getInstance().getConfig().setValue("map.scale", this.scaleFactor);
        DecimalFormat df = new DecimalFormat("0.0"); 
        showOsdText(Text.getText(Text.DISP_MAP_SCALE_FACTOR) + ": " + df.format(getScaleFactor()));
        // The redraw is not forced immediately, unlike most setters here.
        dataChanged(false);
    }

    /**
     * Get the raw value. of scale factor, which is a value between
     * 1.0 and MAX_SCALE.
     * @return scale factor
     */
    public float getScaleFactorRaw() {
        return scaleFactor;
    }

    /**
     * Zoom between 1.0*standard zoom and 4.0*standard 
     */
    public void changeScaleFactor() {
        scaleFactor += 0.5f;
        // Cycles 1.0, 1.5 ... 4.0 and then back to 1.0.
        if (scaleFactor > MAX_SCALE) {
            scaleFactor = 1.0f;
        }
        setScaleFactor(scaleFactor);
    }
    
    /**
     * Get rotation for compass display coming from GPS direction or sensors. 
     * @return Rotation angle or 0 for North.
     */
    public int getRotation() {
        if (!isFaceNorth()) {
            // With simulated GPS a fixed 45 degree rotation is returned.
            if (RalroVikFactory.getInstance().getConfig().getBooleanValue("gps.fake", false)) {
                return 45;
            } else {
                if (getCompassMethod() == CompassMethod.COMPASS_AUTO) {
                    return (int) GpsData.getInstance().getDirection();
                } else if (GpsData.getInstance().getSpeedKmh() > 5) {
                    oldRotation=(int) GpsData.getInstance().getDirection();
                }
                return oldRotation;
            }
        } else {
            // Facing north clears the kept heading, so switching rotation back on starts from 0
            // until the speed goes above 5 km/h.
            oldRotation=0;
            return 0;
        }
    }
    /**
     * Checks if North is up.
     * @return TRUE if north is up
     */
    public boolean isFaceNorth() {
        return faceNorth;
    }

    /**
     * Set Face North.
     * @param faceNorth new setting for face north
     */
    public void setFaceNorth(boolean faceNorth) {
        this.faceNorth = faceNorth;
        showOsdText(Text.getText(Text.DISP_MAP_FACE_NORTH) + ": " + this.faceNorth);
        dataChanged();
    }

    /**
     * Inform observer that the data changed. Do not wait until timeout, 
     * do it immediately.
     */
    public void dataChanged() {
        dataChanged(true);
    }
    
    /**
     * Inform observer that the data changed. 
     * @param immediately TRUE if Informing should be done immediately
     */
    public abstract void dataChanged(boolean immediately);

    // -----------------------
    /**
     * Get OSD text to display. This is used to show e.g. zoom level
     * and the scaling.
     * @return OSD text
     */
    public String getOsdText() {
        // The five second display time starts at the first call to this method, not when the text
        // is set, so text set while nothing is drawing is not lost.
        if (osdText == null) {
            return null;
        }
        if (osdStartTime == 0) {
            osdStartTime=System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - osdStartTime < 5000) {
            return osdText;
        } else {
            showOsdText(null);
            return null;
        }
    }

    /**
     * Set OSD text to show.
     * @param osdText text to show
     */
    public void showOsdText(String osdText) {
        // Setting new text restarts the display time.
        this.osdText = osdText;
        osdStartTime=0;
    }
    
    // -----------------------
    /**
     * Get all Pois on map to display.
     * @return pois
     */
    public List<Poi> getPois() {
        // The configuration is read before taking the list's lock: a configuration change may
        // clear the POIs while holding the configuration's lock.
        boolean autoload = RalroVikFactory.getInstance().getConfig().getBooleanValue("poi.autoload", true);
        long autoloadSec = RalroVikFactory.getInstance().getConfig().getLongValue("poi.autoload.sec", 10);
        synchronized (pois) {
            // Reloading is rate limited to one call every poi.autoload.sec seconds; clearPois
            // resets the timer so the next getPois reloads straight away.
            if (autoload && ((System.currentTimeMillis()-lastPoiUpdateTime) > (autoloadSec*1000))) {
                RalroVikFactory.getInstance().getGcDatabase().loadPoisAsync(getCenterPosition().getLatitude(), getCenterPosition().getLongitude());
                RalroVikFactory.getInstance().getPoiDatabase().loadPoisAsync(getCenterPosition().getLatitude(), getCenterPosition().getLongitude());
                lastPoiUpdateTime=System.currentTimeMillis();
            }
               
            // The live synchronized list is returned, so callers must synchronize on it while
            // iterating.
            return pois;
        }
    }
    
    /**
     * Remove all POIs from memory to display it on map.
     */
    public void clearPois() {
        synchronized (pois) {
            pois.clear();
            lastPoiUpdateTime=0;
        }
    }

    /**
     * Add Poi to the POI Store, sorted by distance to the map center.<br/>
     * An existing Poi with the same identifier is replaced.
     * @param poi Poi to set
     */
    public void addPoi(Poi poi) {
        synchronized (pois) {
            String poiIcon = RalroVikFactory.getInstance().getPoiIcon().guessIconNameByType(poi.getIconType(), "default");
            // POIs whose icon type is switched off in the config are dropped without touching the
            // list.
            if (RalroVikFactory.getInstance().getConfig().getBooleanValue("poi.show."+poiIcon, true)) {
                // The list is trimmed from the end, which holds the farthest POIs, before the new
                // one is inserted, so it can reach poi.maxEntries + 1 entries afterwards.
                while (pois.size() > RalroVikFactory.getInstance().getConfig().getIntValue("poi.maxEntries", 100)) {
                    pois.remove(pois.size()-1);
                }
                
                // Only the first entry with the same identifier is removed; the POI is then
                // inserted again at its distance position.
                for (int i=0; i<pois.size(); i++) {
                    if (poi.getIdentifier().equals(pois.get(i).getIdentifier())) {
                        Poi removedPoi = pois.get(i);
                        pois.remove(i);
                        break;
                    }
                }

                // --- sort POIs by distance
                boolean added = false;

                // Distance is measured in zoom-20 pixels as the Manhattan sum of x and y
                // differences, which matches the getZoom20X/Y values stored on each POI. The order
                // is only kept correct while the map center does not move, because entries already
                // in the list are not sorted again.
                int poiPixelX = MapCalculator.calcPixelX(mapServer, getCenterPosition().getLongitude(), 20);
                int poiPixelY = MapCalculator.calcPixelY(mapServer, getCenterPosition().getLatitude(), 20);
                int distance = Math.abs(poi.getZoom20X() - poiPixelX) + Math.abs(poi.getZoom20Y() - poiPixelY);

                for (int i=0; i<pois.size(); i++) {
                    Poi poii = pois.get(i);
                    int distancei = Math.abs(poii.getZoom20X() - poiPixelX) + Math.abs(poii.getZoom20Y() - poiPixelY);

                    // Inserting before the first farther entry keeps the list ascending; a POI at
                    // equal distance goes after the existing ones.
                    if (distancei > distance) {
                        pois.add(i, poi);
                        added = true;
                        break;
                    }
                }

                if (!added) {
                    pois.add(poi);
                }
            }
        }
    }

    /**
     * Get all Tracks on map to display.
     * @return tracks
     */
    public List<Track> getTracks() {
        return tracks;
    }
    
    /**
     * Add Track to the Track Store.
     * @param track Track to set
     */
    public void addTrack(Track track) {
        if (track == null) return;
        
        tracks.add(track);
        
        int poiDistanceConf = RalroVikFactory.getInstance().getConfig().getIntValue("map.track.poiDistance", 1);
        Configuration config = RalroVikFactory.getInstance().getConfig();
        int unit = config.getIntValue("unit", 0);
        
        // A spacing of 0 or less turns off both the distance markers and the finish marker.
        if (poiDistanceConf > 0) {
            double distance = 0;
            int poiNr = 0;
            TrackPosition lastPos = null;
            for (TrackPosition pos : track.getTrack()) {
                if (lastPos != null) {
                    distance += pos.distanceTo(lastPos);
                    if (unit == 0) {
                        // Metric markers are placed at each multiple of poiDistanceConf kilometres
                        // of summed segment length. Example: with spacing 1 and a running distance
                        // of 1003 m, a "1 km" marker is added at that point. At most one marker is
                        // added per segment, so a long segment falls behind by several markers.
                        if (distance > (poiNr + poiDistanceConf) * 1000) {
                            PoiWithTypeDescription poi = new PoiWithTypeDescription(pos.getLatitude(), pos.getLongitude(), 
                                (int)(distance) + " m", (poiNr + poiDistanceConf) + " km");
                            poi.setDescription(track.getName());
                            poi.setType("distance");
                            track.addPoi(poi);
                            poiNr += poiDistanceConf;
                            Logger.info(CLASS_NAME, "addTrack", "add POI for distance: " + (poiNr + 1) + " km");
                        }
                    } else {
                        // english mile is 1609 meter
                        double diffMile = distance * 6.21371192e-4;
                        if (diffMile > (poiNr + poiDistanceConf)) {
                            PoiWithTypeDescription poi = new PoiWithTypeDescription(pos.getLatitude(), pos.getLongitude(), 
                                new DecimalFormat("0.000").format(diffMile) + " mi", (poiNr + poiDistanceConf) + " miles");
                            poi.setDescription(track.getName());
                            poi.setType("distance");
                            track.addPoi(poi);
                            poiNr += poiDistanceConf;
                            Logger.debug(CLASS_NAME, "addTrack", "add POI for distance: " + (poiNr + 1) + " miles");
                        }
                    }
                }
                lastPos = pos;
            }

            // A finish marker is added at the last point even for a track with a single point, in
            // which case it shows 0 m.
            if (lastPos != null) {
                PoiWithTypeDescription poi = new PoiWithTypeDescription(lastPos.getLatitude(), lastPos.getLongitude(), 
                    (int)(distance) + " m", "Finish");
                poi.setDescription(track.getName());
                poi.setType("finish");
                track.addPoi(poi);
            }
        }
    }

    /**
     * Get estimated position of a friend or the last position which is set 
     * explicitly for GPS navigation or Route calculation.
     * @return position
     */
    public Position getDestinationPosition() {
        // With no friend set, the fixed destination is used, loaded from config if it is still
        // NaN. The config default "NONE_VALUE" is not empty, so after loading from config the
        // friend search runs and, if no friend matches, falls through to the fixed position.
        if ((destinationPositionFriendId == null) || (destinationPositionFriendId.length() == 0)) {
            if (Double.isNaN(destinationPosition.getLatitude())) {
                setDestinationPositionFromConfig();
            }
            return destinationPosition;
        } else {
            for (PositionsharingFriend friend: PositionsharingFriend.getFriends()) {
                if (destinationPositionFriendId.equals(friend.getId())) {
                    return friend.getPosition();
                }
            }
        }            
        
        return destinationPosition;
    }

    /**
     * Set destination to the given position.
     * @param position to set
     */
    public void setDestinationPosition(Position position) {
        setDestinationPosition(position.getLatitude(), position.getLongitude());
    }
    
    /**
     * Set destination to current position of a friend in Position Share.
     * @param friend Friend to set as destination
     */
    public void setDestinationPosition(PoiFriend friend) {
        // Choosing a friend keeps the previous fixed coordinates, which are still returned if the
        // friend disappears.
        destinationPositionFriendId = friend.getIdentifier();
        RalroVikFactory.getInstance().getConfig().setValue("posfinder.friendId", destinationPositionFriendId);
        RalroVikFactory.getInstance().getConfig().setValue("posfinder.active", true);
    }

    /**
     * Set destination to the values stored in config.
     */
    public void setDestinationPositionFromConfig() {
        destinationPosition.setLatitude(
            RalroVikFactory.getInstance().getConfig().getDoubleValue("posfinder.lat", 49.1));
        destinationPosition.setLongitude(
            RalroVikFactory.getInstance().getConfig().getDoubleValue("posfinder.lon", 8.1));
        destinationPositionFriendId = 
            RalroVikFactory.getInstance().getConfig().getValue("posfinder.friendId", "NONE_VALUE");
    }
    
    /**
     * Set destination for e.g. Routing
     * @param lat latitude
     * @param lon longitude
     */
    public void setDestinationPosition(double lat, double lon) {
        destinationPositionFriendId = null;
        destinationPosition.setLatitude(lat);
        destinationPosition.setLongitude(lon);
        RalroVikFactory.getInstance().getConfig().setValue("posfinder.friendId", destinationPositionFriendId);
        RalroVikFactory.getInstance().getConfig().setValue("posfinder.lat", lat);
        RalroVikFactory.getInstance().getConfig().setValue("posfinder.lon", lon);
        RalroVikFactory.getInstance().getConfig().setValue("posfinder.active", true);
    }

    /**
     * Get compass method.
     * @return compass method
     */
    public CompassMethod getCompassMethod() {
        return compassMethod;
    }
        
    /**
     * Set compass method.
     * @param value compass method
     */
    public void setCompassMethod(int value) {
        switch (value) {
        case 0:
            compassMethod = CompassMethod.COMPASS_GPS;
            break;
            
        case 1:
            compassMethod = CompassMethod.COMPASS_SENSOR;
            break;
            
        case 2:
            compassMethod = CompassMethod.COMPASS_SENSOR_FILTERED;
            break;
            
        case 3:
            compassMethod = CompassMethod.COMPASS_SENSOR_OLD;
            break;

        case 4:
            compassMethod = CompassMethod.COMPASS_AUTO;
            break;

        // Unknown numbers keep the current method but are still written to the config.
        default:
            break;
        }

        RalroVikFactory.getInstance().getConfig().setValue("map.compass.method", value);
    }

    /**
     * Get text representation of the current compass method.
     * @return readable compass method name
     */
    public String getCompassMethodText() {
        return getCompassMethodText(compassMethod);
    }
    
    /**
     * Get the display orientation of the screen.
     * @return orientation
     */
    public ScreenOrientation getScreenOrientation() {
        Logger.debug(CLASS_NAME, "getScreenOrientation", "orientation: "+screenOrientation);
        return screenOrientation;
    }
    
    /**
     * Set the new screen orientation.
     * @param orientation 1: portrait, 2: landscape
     */
    public void setScreenOrientation(int orientation) {
        Logger.info(CLASS_NAME, "setScreenOrientation", "orientation: "+orientation);
        
        RalroVikFactory.getInstance().getConfig().setValue("ralrovik.screenOrientation", orientation, true);
        
        switch (orientation) {
        case 0:
            screenOrientation = ScreenOrientation.ORIENTATION_AUTO;
            break;
            
        case 1:
            screenOrientation = ScreenOrientation.ORIENTATION_PORTRAIT;
            break;
            
        case 2:
            screenOrientation = ScreenOrientation.ORIENTATION_LANDSCAPE;
            break;
            
        // Unknown numbers fall back to AUTO; the raw number has already been saved to the config.
        default:
            screenOrientation = ScreenOrientation.ORIENTATION_AUTO;
            break;
        }
    }
    // ----------------------------------------------------------------
    
    /**
     * Get current air pressure.
     * @return current air pressure in hPa
     */
    public float getPressure() {
        return pressure;
    }

    /**
     * Set new air pressure.
     * @param pressure current pressure in hPa
     */
    public void setPressure(float pressure) {
        this.pressure = pressure;
                
        if (!Float.isNaN(pressure)) {
            if (this.pressure > pressureMax) {
                pressureMax = this.pressure;
            }
            if (this.pressure < pressureMin) {
                pressureMin = this.pressure;
            }
            
            // The first valid reading creates the filter and marks the barometer as present in the
            // config; reset() drops the filter, so the next reading does this again.
            if (pressureFilter == null) {
                pressureFilter = new FloatFilter(5);
                // The filter has to be full before its value is used; five samples are averaged
                // for pressure.
                pressureFilter.setMustBeFilled(true);
                Logger.warn(CLASS_NAME, "setPressure", "enable barometer");
                RalroVikFactory.getInstance().getConfig().setValue("sensor.barometer", true);
            }
            if (pressureFilter != null) {
                pressureFilter.addValue(this.pressure);
            }
            
            // pass filtered value to SpeedoData
            SpeedoData.getInstance().pressureChanged(pressureFilter.getFilteredValue());
        }
        
        // add filtered value to history for the pressure diagram
        pressureHistory.addValue(System.currentTimeMillis(), getPressureFiltered());
    }
    
    /**
     * Get current air pressure, this is the filtered value!
     * @return current air pressure in hPa
     */
    public float getPressureFiltered() {
        if (pressureFilter == null) {
            return Float.NaN;
        } else {
            return pressureFilter.getFilteredValue();
        }
    }

    /**
     * @return minimum air pressure
     */
    public float getPressureMin() {
        return pressureMin;
    }

    /**
     * @return maximum air pressure
     */
    public float getPressureMax() {
        return pressureMax;
    }

    /**
     * Get the history data of air pressure as data model for plot.
     * @return history-data object filled with timestamp-tagged air pressure
     */
    public HistoryData getPressureHistory() {
        return pressureHistory;
    }

    /**
     * Speak out the heartrate level, if value is over the border+delta. 
     */
    private void sayHeartrateLevel() {
        int speakEvery = RalroVikFactory.getInstance().getConfig().getIntValue("speedo.say.heartrate.time");
        
        int levels[] = new int[HEARTRATE_CHECKS];
        for (int i=0; i<HEARTRATE_CHECKS; i++) {
            levels[i] = RalroVikFactory.getInstance().getConfig().getIntValue("speedo.say.heartrate.lvl"+i);
        }

        // Announcements are throttled to one per speedo.say.heartrate.time seconds; the throttle
        // time is only updated when something was actually spoken.
        if (lastSpokenHeartrateTime < System.currentTimeMillis() - speakEvery*1000) {
            String speek = null;
            int h = 0;
            int hLevel = Integer.MAX_VALUE;
            
            // check if one of the levels were below
            h = getHeartrateFiltered();
            for (int i=0; i<HEARTRATE_CHECKS; i++) {
                int levelLine = levels[i];
                // Levels configured as 0 or below are disabled.
                if (levelLine>0) {
                    // A level counts as crossed downward only when the rate is at least 2 bpm
                    // below it, which keeps a value hovering on the line from announcing
                    // repeatedly. Example: level 150 is reported as below only once the filtered
                    // rate is 148 or less.
                    if ((lastSpokenHeartrate[i] >= levelLine) && (h < levelLine-1)) {
                        // we are below a checked level
                        lastSpokenHeartrate[i] = h;
                        // When several levels are crossed downward at once, only the lowest one is
                        // announced.
                        if (levels[i]<hLevel) {
                            // check for the smallest level value
                            speek = String.format(Text.getText(Text.SAY_HEARTRATE_BELOW), 
                                levels[i]);
                            hLevel = levels[i];
                        } 
                    }                        
                }
            }
                
            // check if one of the levels were above
            hLevel = 0;
            for (int i=0; i<HEARTRATE_CHECKS; i++) {
                int levelLine = levels[i];
                if (levelLine>0) {
                    // Upward crossing needs no margin: reaching the level is enough. Because the
                    // downward check requires a 2 bpm gap, values of 149 at level 150 change
                    // nothing in either direction.
                    if ((lastSpokenHeartrate[i] < levelLine) && (h >= levelLine)) {
                        // this level was at least one time below
                        lastSpokenHeartrate[i] = h;
                        // When several levels are crossed upward at once, only the highest is
                        // announced, and an upward message overrides any downward message chosen
                        // above.
                        if (levels[i]>hLevel) {
                            // check for the biggest level value
                            speek = String.format(Text.getText(Text.SAY_HEARTRATE_ABOVE), 
                                levels[i]);
                            hLevel = levels[i];
                        }
                    }
                }
            }
        
            if (speek!=null) {
                Speech.say(speek);
                lastSpokenHeartrateTime = System.currentTimeMillis();
            }
        }
    }

    /**************************************************************************
     * getter and setter heartrate data
     *************************************************************************/
    /**
     * Get current heartrate.
     * @return current heartrate in bpm
     */
    public float getHeartrate() {
        return heartrate;
    }

    /**
     * Set new heartrate.
     * @param hr current heartrate in bpm
     */
    public void setHeartrate(int hr) {
        heartrate = hr;

        // Zero or negative heart rates are treated as no reading: they do not change min, max or
        // the filter, but they are still stored in heartrate.
        if (heartrate>0) {            
            if (heartrate > heartrateMax) {
                heartrateMax = heartrate;
            }
            if (heartrate < heartrateMin) {
                heartrateMin = heartrate;
            }
            if (heartrateFilter == null) {
                heartrateFilter = new FloatFilter(7);
                Logger.warn(CLASS_NAME, "setHeartrate", "enable heartrate");
                RalroVikFactory.getInstance().getConfig().setValue("sensor.heartrate", true);
            }
            if (heartrateFilter != null) {
                heartrateFilter.addValue(heartrate);
            }
            dataChanged();
        }
        
        // if heartrate is detected, fill the history
        // if no heratrate is detected, but history is empty, then add last heartrate to 
        // history to get a line (current in bpm)
        if (SpeedoData.getInstance().isStarted()) {
            if (getHeartrateFiltered() > 0) {
                heartrateHistory.addValue(System.currentTimeMillis(), getHeartrateFiltered());            
                
                // say the heartrate value
                sayHeartrateLevel();
            } else if (heartrateHistory.size() == 0) {
                heartrateHistory.addValue(System.currentTimeMillis(), heartrate);
            }
        }
    }

    /**
     * Get current filtered heartrate (not the history!)
     * @return heartrate in bpm
     */
    public int getHeartrateFiltered() {
        if (heartrateFilter == null) {
            return 0;
        } 
        return (int) heartrateFilter.getFilteredValue();
    }

    /**
     * @return minimum heartrate in bpm
     */
    public float getHeartrateMin() {
        return heartrateMin;
    }

    /**
     * @return maximum heartrate in bpm
     */
    public float getHeartrateMax() {
        return heartrateMax;
    }

    /**
     * Get the history data of heartrate as data model for plot.
     * @return history-data object filled with timestamp-tagged heartrate
     */
    public HistoryData getHeartrateHistory() {
        return heartrateHistory;
    }

    /**************************************************************************
     * getter and setter temperature data
     *************************************************************************/
    
    /**
     * Get current temperature.
     * @return current temperature in Celsius
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * Set new temperature.
     * @param temperature current temperature in Celsius
     */
    public void setTemperature(float temperature) {
        this.temperature = temperature;

        // Only temperatures above TEMPERATURE_MIN count as readings; TEMPERATURE_MIN and below
        // are ignored like a missing sensor.
        if (temperature>TEMPERATURE_MIN) {            
            if (this.temperature > temperatureMax) {
                temperatureMax = this.temperature;
            }
            if (this.temperature < temperatureMin) {
                temperatureMin = this.temperature;
            }
            if (temperatureFilter == null) {
                temperatureFilter = new FloatFilter(7);
                Logger.warn(CLASS_NAME, "setTemperature", "enable temperature");
                RalroVikFactory.getInstance().getConfig().setValue("sensor.temperature", true);
            }
            if (temperatureFilter != null) {
                temperatureFilter.addValue(this.temperature);
            }
            dataChanged();
        }

        // if temperature is detected, fill the history
        // if no temperature is detected, but history is empty, then add last temperature to 
        // history to get a line
        if (SpeedoData.getInstance().isStarted()) {
            // TEMPERATURE_MIN is the "no filter yet" marker returned by getTemperatureFiltered.
            if (getTemperatureFiltered() > TEMPERATURE_MIN) {
                temperatureHistory.addValue(System.currentTimeMillis(), getTemperatureFiltered());
            } else if (temperatureHistory.size() == 0) {
                temperatureHistory.addValue(System.currentTimeMillis(), this.temperature);
            }
        }
    }

    /**
     * Get filtered current temperature (not the history!)
     * @return temperature in Celsius
     */
    public float getTemperatureFiltered() {
        if (temperatureFilter == null) {
            return TEMPERATURE_MIN;
        } else {
            return temperatureFilter.getFilteredValue();
        }
    }
    
    /**
     * @return minimum temperature in Celsius
     */
    public float getTemperatureMin() {
        return temperatureMin;
    }

    /**
     * @return maximum temperature in Celsius
     */
    public float getTemperatureMax() {
        return temperatureMax;
    }

    /**
     * Get the history data of temperature as data model for plot.
     * @return history-data object filled with timestamp-tagged temperature
     */
    public HistoryData getTemperatureHistory() {
        return temperatureHistory;
    }

    /**
     * This last update function is called as last one at application exit. 
     */
    public abstract void finish();

}
