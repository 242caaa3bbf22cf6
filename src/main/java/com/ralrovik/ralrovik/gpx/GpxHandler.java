package com.ralrovik.ralrovik.gpx;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.data.TrackPosition;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * SAX - Parser des GPX-Files
 * 
 */

public class GpxHandler extends DefaultHandler {

	private static final String CLASS_NAME = GpxHandler.class.getName();
	
	static final String TRACK = "trk";
	static final String ROUTE = "rte";
	static final String TRACK_POINT = "trkpt";
	static final String ROUTE_POINT = "rtept";
	static final String WAYPOINT = "wpt";
	static final String ELEVATION = "ele";
	static final String NAME = "name";
    static final String DESCRIPTION = "desc";
	static final String TYPE = "type";
	static final String SYMBOL = "sym";
	static final String FOO = "foo";
	
	// if true then log everything
	static boolean verbose = false;
	
	private int trackcount = 0;
	
	private GpxFile gpxFile;
	
	private Track track=null;
	private PoiWithTypeDescription poi = null;
	
	private String lastElement = null;
	private StringBuilder text = new StringBuilder();

	public GpxHandler(GpxFile gpxFile) {
		super();
		this.gpxFile = gpxFile;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
		if (verbose) Logger.debug(CLASS_NAME, "characters", new String(ch, start, length));
		
		// SAX may deliver text in several chunks; the chunks of the current element are collected
		// and the whole text so far is stored each time.
		String before = text.toString();
		text.append(ch, start, length);
		if (null!=lastElement && lastElement.equals(NAME)) {
			if (poi!=null) {
				String id = text.toString();
				poi.setIdentifier(id);
                poi.setName(id);
				Logger.trace(CLASS_NAME, "characters", "poi id: " + id);
			} else if (track != null) {
				String name = text.toString();
				track.setName(name);
				Logger.trace(CLASS_NAME, "characters", "track name: " + name);
			}
		} else if (null!=lastElement && lastElement.equals(TYPE)) {
            if (poi!=null) {
                String type = text.toString();
                poi.setType(type);
                Logger.trace(CLASS_NAME, "characters", "poi type: " + type);
            }
        } else if (null!=lastElement && lastElement.equals(SYMBOL)) {
            //add type from symbol -> better than nothing and also not worse if not set
            if (poi!=null) {
                String type = text.toString();
                if (poi.getType() == null || poi.getType().isEmpty() || (!before.isEmpty() && before.equals(poi.getType()))) {
                    poi.setType(type);
                    Logger.trace(CLASS_NAME, "characters", "poi type(symbol): " + type);
                }
            }
        } else if (null!=lastElement && lastElement.equals(DESCRIPTION)) {
            if (poi!=null) {
                String desc = text.toString();
                poi.setDescription(desc);
            }
        } else if (null!=lastElement && lastElement.equals(ELEVATION)) {
            if (poi!=null) {
                String ele = new String(ch, start, length);
                // A malformed elevation throws NumberFormatException, which is not caught here and
                // aborts the parse.
                poi.setElevation(Float.parseFloat(ele));
            }
        }
	}

	@Override
	public void startElement(String uri, String localName, String tmpElement, Attributes attributes) throws SAXException {
		try {
			super.startElement(uri, localName, tmpElement, attributes);
			
			lastElement = tmpElement;
			text.setLength(0);
		
			if (tmpElement.equalsIgnoreCase(FOO)) {
				// a specific gpx file will turn verbose for debugging
				verbose = true;
			} else if (tmpElement.equalsIgnoreCase(WAYPOINT)) {
				// found a single point of intrest (poi)
				// a new poi is created and the contents of lat and lon are available
				
				String lat = Position.toDigits(attributes.getValue("lat"));
				String lon = Position.toDigits(attributes.getValue("lon"));
				poi = new PoiWithTypeDescription(Double.parseDouble(lat),Double.parseDouble(lon));
                poi.setDescription(gpxFile.getFilename());
			} else if (tmpElement.equalsIgnoreCase(TRACK) || tmpElement.equalsIgnoreCase(ROUTE)) {
				// found a track (or route)
				// if not already created, a new list of trackpoints is initialized to collect the individual points,
				// which are part of this track-tag of the gpx-file
				
				if (null==track) {
					track = new Track();
				}
				
			} else if (tmpElement.equalsIgnoreCase(TRACK_POINT) || tmpElement.equalsIgnoreCase(ROUTE_POINT)) {
				// this is an individual point of a track (or route)
				// new trackpoint is created from its coordinates and added to the current track
				String lat = Position.toDigits(attributes.getValue("lat"));
				String lon = Position.toDigits(attributes.getValue("lon"));
				if (verbose) Logger.debug(CLASS_NAME, "startElement", "lat: " + lat + " lon: " + lon);
				
				try {
					// Points outside any trk or rte element are dropped.
					if (null!=track) {
						TrackPosition pos =new TrackPosition(Double.parseDouble(lat), Double.parseDouble(lon));
						track.addTrackPosition(pos);
					}
				} catch (Exception e) {
					Logger.warn(CLASS_NAME, "startElement", 
							tmpElement + " " + e.toString() + 
							" lat: " + lat + " lon: " + lon +
							" lat: " + attributes.getValue("lat") + " lon: " + attributes.getValue("lon")
							);
				}
			}
			if (verbose) Logger.debug(CLASS_NAME, "startElement", tmpElement + " " + localName + " " + uri);
		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "startElement", tmpElement + " " + e.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String tmpElement) throws SAXException {
		super.endElement(uri, localName, tmpElement);
		
		// lastElement is cleared at every end tag, so whitespace between elements does not reach
		// the name or type fields.
		lastElement = null;

		if (tmpElement.equalsIgnoreCase(WAYPOINT)) {
			// end of a single point of intrest (poi)
			// take into account, that this poi might be inside a track
			
			if (null==track) {
				track = new Track();
			}
			if (null!=poi) {
				track.addPoi(poi);
			}
			
			poi = null;
		} else if (tmpElement.equalsIgnoreCase(TRACK) || tmpElement.equalsIgnoreCase(ROUTE)) {
			// end of this track (or route)
			// the collected trackpoints are taken
			
			if (null!=track) {
				trackcount++;
                if (null!= gpxFile) {
                    gpxFile.addTrack(track);
                }

				track = null;	// next track
			}
		} else {
			if (verbose) {
				Logger.debug(CLASS_NAME,"endElement", tmpElement);
			}
		}
	}

	@Override
	public void startDocument()
			throws SAXException {
		super.startDocument();
		
		trackcount = 0;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		// This keeps waypoints that follow the last track end, or a file that has only waypoints.
		if (null!=track) {
			trackcount++;
            if (null!= gpxFile) {
                gpxFile.addTrack(track);
            }
			track = null;		// just to be safe
		}
		
		// The count includes tracks made up only of waypoints.
		RalroVikApp.makeToastShort(String.format(RalroVikApp.getStringStatic(R.string.DISP_GPX_TRACKS_LOADED), trackcount));
	}
	
	/**
	 * Should add the track even after an error happened: 
	 *
	 */
	public void addTrackAfterError() {
        if (null!=track) {
            if (null!= gpxFile) {
                gpxFile.addTrack(track);
            }
            track = null;
        }
	}

}
