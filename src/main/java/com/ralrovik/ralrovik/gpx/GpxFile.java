/*
 * Keeps one static registry of GPX files and saves each file's path, visibility and color in the
 * configuration key "gpx.lastFiles", which loadGpXHistory reads back at start. The constructor
 * adds or replaces the registry entry and then calls setVisible. When a file becomes visible and
 * is not yet loaded, a GpxLoadTask runs parse on a worker thread. parse lets GpxHandler fill this
 * file's track list, adds start and finish pois to each track, and hands the tracks to
 * MapDataAndroid with the file's color and visibility.
 */
package com.ralrovik.ralrovik.gpx;

import android.content.Intent;
import android.graphics.Color;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.data.TrackPosition;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * GPX-File-Container
 *
 */
public class GpxFile {

    private static final String CLASS_NAME = GpxFile.class.getName();

    public static final String BROADCAST_ACTION_LOADED = "com.ralrovik.ralrovik.gpxFileLoded";
    public static final String BROADCAST_ACTION_SELECTED = "com.ralrovik.ralrovik.gpxFileSelected";

	private boolean visible=true;
    private boolean loaded=false;
    private int color = Color.YELLOW;
    private final List<Track> tracks = Collections.synchronizedList(new Vector<Track>());
    /**
     * Shared by all instances and kept in the same order as the saved history; each constructor
     * call, color change, visibility change and remove writes the whole list back to
     * configuration.
     */
    private static final List<GpxFile> files = Collections.synchronizedList(new Vector<GpxFile>());   // alle geladenen GPX-Dateien
    private String filename=null;
    private String name="";

    /**
     * Default ctor.
     *
     * @param filename	GPX-Filename
     * @param visible display it or not
     */
    public GpxFile(String filename, boolean visible) {
        setFilename(filename);
        boolean exist=false;

        //because a new instance of GpxFile is alwayes instanciated, so check first if filename already exist and replace old reference
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getFilename().equals(filename)) {
                exist=true;
                // Replacing in place keeps the file's position in the saved history, so reopening
                // a file does not move it to the end.
                files.set(i, this); //newly created one replace the old one
                Logger.debug(CLASS_NAME, "GpxFile", "readded at: " + i);
                break;
            }
        }

        if (!exist) {
            Logger.debug(CLASS_NAME, "GpxFile", "added");
            files.add(this);
        }

        // Besides applying visibility, this starts background parsing when visible is true, so the
        // constructor returns before tracks exist.
        setVisible(visible);
        saveGpXHistory();

        //Send broadcast that there is one new track
        Intent intent = new Intent(BROADCAST_ACTION_LOADED);
        // The broadcast goes out only when an activity instance is available.
        if (AbstractRalroVikActivity.getRalroVik() != null) {
            Logger.warn(CLASS_NAME, "GpxFile", "send broadcast");
            AbstractRalroVikActivity.getRalroVik().sendBroadcast(intent);
        }
    }

    /**
     * Try to load old gpx-files in the Map
     */
    public static void loadGpXHistory() {
        final String list= ConfigurationAndroid.getInstance().getValue("gpx.lastFiles");
        if (list != null && list.length() > 0) {
            GpxFile g;
            // Entries are split on " | " and fields on "|": "/sdcard/a.gpx|true|-256 |
            // /sdcard/b.gpx|false|-16711936" gives two entries of path, visibility and color.
            String[] entries= list.split(" \\| ");
            for (String entrie : entries) {
                String[] values = entrie.split("\\|");
                if ((new File(values[0])).isFile()) {
                    // A missing visibility field means visible; any value other than "true" means
                    // hidden. Each constructor call saves the history again, but the loop works on
                    // the string read above.
                    g=new GpxFile(values[0], values.length <= 1 || "true".equals(values[1]));
                    if (values.length > 2) {
                        try {
                            g.setColor(Integer.parseInt(values[2]));
                        } catch (Exception e) {
                            Logger.warn(CLASS_NAME, "loadGpXHistory", e);
                        }
                    }
                } else {
                    //not able to read the file -> so clean all list of files
                    ConfigurationAndroid.getInstance().setValue("gpx.lastFiles", "");
                    Logger.warn(CLASS_NAME, "loadGpXHistory", "Couldn't open file: " + values[0]);
                    return; //exit method here
                }
            }
        } else {
            Logger.info(CLASS_NAME, "loadGpXHistory", "no old GPX-files");
        }
    }

    /**
     * Save List of Files
     */
    public static void saveGpXHistory() {
        // Writes the same path|visible|color format that loadGpXHistory splits, joined with " | ".
        StringBuffer list = new StringBuffer(1024);
        for (GpxFile g: files) {
            if (list.length() > 0) {
                list.append(" | ");
            }
            list.append(g.getFilename());
            list.append("|").append(g.isVisible());
            list.append("|").append(g.getColor());
        }
        Logger.info(CLASS_NAME, "saveGpXHistory", "save: " + list);
        ConfigurationAndroid.getInstance().setValue("gpx.lastFiles", list.toString(),true);
    }

    public static List<GpxFile> getFiles() {
        return files;
    }
    /**
     * Matches by equals, which GpxFile does not override, so only this exact instance is removed.
     */
    public static void remove(GpxFile g) {
        files.remove(g);
        saveGpXHistory();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilename() {
		return filename;
	}
	private void setFilename(String filename) {
		this.filename = filename;
        String name;
        // "/sdcard/gpx/tour.gpx" gives the name "tour.gpx"; a path with no slash is used whole;
        // null or "" gives "NONE".
        if (null!= filename && !filename.isEmpty()) {
            int idx = this.filename.lastIndexOf("/");
            if (idx >= 0) {
                name = this.filename.substring(idx + 1);
            } else {
                name = this.filename;
            }
        } else {
            name="NONE";
        }
        setName(name);
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;

        // Reaches only tracks already parsed; tracks parsed later get the visibility at the end of
        // parse.
        for (Track t:tracks) {
            t.setVisible(this.visible);  //set all tracks in this file visible as well
        }

        // Hidden files are not parsed until first shown. If this runs twice before loading
        // finishes, parse is synchronized and its loaded check makes the second task return at
        // once.
        if (visible && !loaded) {
            new GpxLoadTask().execute(this);
        }

        saveGpXHistory();
	}

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        for (Track t:tracks) {
            t.setColor(this.color);
        }
        saveGpXHistory();
    }

	public void addTrack(Track track) {
		tracks.add(track);
	}
	public List<Track> getTracks() {
		return tracks;
	}

    /**
     * Returns the first point of the first track that has points, or else that track's first poi;
     * tracks with neither are skipped.
     */
    public Position getCenterPosition() {
        for (Track t:tracks) {
            if (0<t.getTrackSize()) {
                return t.getTrack().firstElement();
            } else if (t.getPois().size() > 0) {
                return t.getPois().firstElement();
            }
        }
        Logger.warn(CLASS_NAME, "getCenterPosition", "no track or poi found");
        return MapDataAndroid.getInstance().getCenterPosition(); // Default Position
    }

    /**
	 * parse content of file
	 * 
	 * @throws Exception
	 *             if not able to parse/correct it
	 */
	public synchronized void parse() throws Exception {

        // loaded is also set when parsing failed, so a failed file is not parsed again.
        if (loaded) {
            return; // Already loaded
        }

		// SAX parser
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// If the parser rejects these features, parsing goes on with its default entity handling.
		try {
			// don't resolve external entities of the file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		SAXParser parser = factory.newSAXParser();
		GpxHandler handler = new GpxHandler( this);
		try {
			// While parsing, the handler calls addTrack on this file at each closing trk or rte
			// and at the end of the document.
			parser.parse(new FileInputStream(getFilename()), handler);

            // Counts from 1, so the first track's pois are named "Track: 1".
            int trackCount=0;
            for (Track t:getTracks()) {
                trackCount++;
                // Any throwable while building the two pois is swallowed, so the track is still
                // added to the map.
                try {
                            //auto-add start and finish pois
                            TrackPosition pos;
                            PoiWithTypeDescription poi;

                            //Add track-start poi
                            pos = t.getFirstTrackPosition();
                            poi = new PoiWithTypeDescription(pos.getLatitude(), pos.getLongitude());
                            poi.setType("start");
                            poi.setIdentifier("START");
                            poi.setName("Track: " + trackCount);
                            poi.setDescription(getName());

                            t.addPoi(poi);

                            //Add track-finish poi
                            pos = t.getLastTrackPosition();
                            poi = new PoiWithTypeDescription(pos.getLatitude(), pos.getLongitude());
                            poi.setType("finish");
                            poi.setIdentifier("FINISH");
                            poi.setName("Track: " + trackCount);
                            poi.setDescription(getName());

                            t.addPoi(poi);
                        } catch (Throwable tr) {
                            // start/finish pois are optional, errors are ignored
                        }

				// add it to the static list of tracks
                MapDataAndroid.getInstance().addTrack(t);

                // Needed because setColor and setVisible only reach tracks that existed when they
                // were called.
                t.setColor(getColor());
                t.setVisible(isVisible());
			}
		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "parse", e);
			// When parser.parse fails, the track the handler was building is still added to this
			// file, but the loop above is skipped, so no track is passed to MapDataAndroid. The
			// exception then goes on to GpxLoadTask.
			handler.addTrackAfterError();
			throw e;
		} finally {
			loaded = true;
		}
	}

    @Override
    public String toString() {
        return getName();
    }

    /**
     * True after the first parse attempt, whether or not it succeeded.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
