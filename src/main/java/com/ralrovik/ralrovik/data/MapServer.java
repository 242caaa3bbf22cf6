/*
 * Builds a process-wide registry of map servers from numbered config entries. Each entry is a ' |
 * '-separated definition that is parsed into a name, a list of layers looked up by name in
 * MapServerLayer's own registry, and a zoom range. The registry is a static Vector filled lazily
 * on the first call to getKnownServer or getServerByName. Each constructed server appends itself
 * to it, so loading means constructing one server per definition. Lookups walk the Vector under
 * its lock and fall back to the server named OSM.
 */
package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Logger;

import java.io.Serializable;
import java.util.Vector;

/**
 * This class represents a valid map server with an
 * http interface  
 * 
 *
 */
public class MapServer implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String CLASS_NAME = MapServer.class.getName();

	private String serverName = "OSM";
	/**
	 * Layers in definition order, so index 0 is the first name listed; every method that reads or
	 * rewrites it holds its monitor.
	 */
	Vector<MapServerLayer> layer = new Vector<MapServerLayer>();
	/**
	 * Defaults; parse resets both and then narrows them to the range that every listed layer
	 * supports.
	 */
	private int maxZoomLevel = 20;
	private int minZoomLevel = 1;

	public MapServer() {
	}

	/* Parse a definition like:
	 * name | layer names separated by blanks | max-zoom-level or min-max
	 * 
	 * Last is optional for user. if empty then default is used 
	 */
	public MapServer(String serverdef) {
		// Parsing comes before registration, so a definition that makes parse throw (for example a
		// non-numeric zoom field) is never added to the registry.
		parse(serverdef);
		if (servers == null) {
			servers = new Vector<MapServer>();
		}
		servers.add(this);
	}

	/**
	 * Returns null if no definition loaded from config, and loading is retried on the next call.
	 */
	public static Vector<MapServer> getKnownServer() {
		if (servers == null) {
			loadKnownServer();
		}
		return servers;
	}

	/**
	 * Linear search where the first server with an equal name wins, so a duplicate name defined
	 * later is never returned. An unknown name other than OSM is retried once as OSM; if OSM
	 * itself is missing the result is null.
	 */
	public static MapServer getServerByName(String serverName) {
		if (servers == null) {
			loadKnownServer();
		}
		if (servers != null) {
			synchronized (servers) {
				for (MapServer server : servers) {
					if (server.getServerName().equals(serverName)) {
						return server;
					}
				}
			}
		}
		if (servers != null) {
			Logger.warn(CLASS_NAME, "getServerByName", "could not find '" + serverName + "' nr layer: " + servers.size());
			synchronized (servers) {
				for (MapServer server : servers) {
					Logger.warn(CLASS_NAME, "getServerByName", "available server: '" + server.getServerName() + "'");
				}
			}
		} else {
			Logger.warn(CLASS_NAME, "getServerByName", "no known server");
		}
		if (!"OSM".equals(serverName)) {
			return getServerByName("OSM");
		}
		return null;
	}

	/** load server from config: predefined and render servers come with
	 * the app and user can add server on his/her own.
	 */
	private static void loadKnownServer() {
		// Reads three key groups in order, !map.map1.., !map.mapRender1.. and !map.mapUser1..,
		// each until its first missing index, so if map3 is absent then map4 and later are never
		// read. A definition that throws is logged and skipped without ending its group.
		Logger.info(CLASS_NAME, "loadKnownServer", "start");
		int index = 1;
		String value;
		while (true) {
			value = RalroVikFactory.getInstance().
					getConfig().getValue("!map.map" + index);
			if (value == null) {
				break;
			}
			try {
				new MapServer(value);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME, "loadKnownServer", e);
			}
			index++;
		}
		index = 1;
		while (true) {
			value = RalroVikFactory.getInstance().
					getConfig().getValue("!map.mapRender" + index);
			if (value == null) {
				break;
			}
			try {
				new MapServer(value);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME, "loadKnownServer", e);
			}
			index++;
		}
		index = 1;
		while (true) {
			final String prefName = "mapUser" + index;
			value = RalroVikFactory.getInstance().
					getConfig().getValue("!map." + prefName);
			if (value == null) {
				break;
			}
			try {
				new MapServer(value);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME, "loadKnownServer", e);
			}
			index++;
		}
		// Only the constructor creates the Vector, so null here means no definition parsed
		// successfully.
		if (servers == null) {
			Logger.fatal(CLASS_NAME, "loadKnownServer", "couldn't find even one server");
		}
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMaxZoomLevel(int maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}

	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	public void setMinZoomLevel(int minZoomLevel) {
		this.minZoomLevel = minZoomLevel;
	}

	void parse(String serverdef) {
		// Example: 'topo | a b' with layer a at zoom 1-18 and b at 5-17 gives name topo, layers
		// [a, b] and zoom 5-17. Appending ' | 2-15' overrides this to 2-15, and a single '15' sets
		// only the maximum.
		maxZoomLevel = 20;
		minZoomLevel = 1;

		String spliter = " | ";
		// Turns the separator into the regex ' \| ' so the pipe is matched literally and the
		// blanks around it are consumed.
		spliter = spliter.replace("|", "\\|");
		String[] value = serverdef.split(spliter);
		Logger.debug(CLASS_NAME, "parse", "values: " + value.length);
		if (value.length > 0) {
			// must be at least one value count from zero
			serverName = value[0];
		}
		if (value.length > 1) {
			// Layer names are separated by single blanks; unknown names are logged and left out
			// rather than failing the whole server.
			String[] vLayer = value[1].split(" ");
			synchronized (layer) {
				// Clearing first lets parse run again on the same object without keeping the old
				// layers.
				layer.clear();
				if (vLayer.length > 0) {
					for (String l : vLayer) {
						MapServerLayer s = MapServerLayer.getLayerByName(l);
						if (s != null) {
							layer.add(s);
							// Starting from 20 and 1, keeping the smallest maximum and the largest
							// minimum yields the intersection of all layers' ranges.
							if (s.getMaxZoomLevel() < maxZoomLevel) {
								maxZoomLevel = s.getMaxZoomLevel();
							}
							if (s.getMinZoomLevel() > minZoomLevel) {
								minZoomLevel = s.getMinZoomLevel();
							}
						} else {
							Logger.warn(CLASS_NAME, "parse", "unknown layer: " + l);
						}
					}
				} else {
					Logger.warn(CLASS_NAME, "parse", "no layer for map: " + serverName);
				}
			}
		}
		if (value.length > 2) {
			String[] zoomLevel = value[2].split("-");
			// A field with more than one dash matches neither branch, so the values derived from
			// the layers stay.
			if (zoomLevel.length == 1) {
				maxZoomLevel = Integer.parseInt(zoomLevel[0]);
			} else if (zoomLevel.length == 2) {
				minZoomLevel = Integer.parseInt(zoomLevel[0]);
				maxZoomLevel = Integer.parseInt(zoomLevel[1]);
			}
		}

		Logger.info(CLASS_NAME, "parse", "new server: " + this.toString());
	}

	public boolean isMultiLayer() {
		synchronized (layer) {
			if (layer != null) {
				if (layer.size() > 1) {
					return true;
				}
			}
			return false;
		}
	}

	public int getNrOfLayer() {
		synchronized (layer) {
			if (layer == null) {
				return 0;
			}
			return layer.size();
		}
	}

	public String getLayerName(int index) {
		synchronized (layer) {
			// An index at or past the layer count gives a placeholder name instead of throwing.
			if (layer != null && layer.size() > index) {
				return layer.elementAt(index).getLayerName();
			}
			return "UNKNOWN LAYER";
		}
	}

	public MapServerLayer getLayer(int index) {
		synchronized (layer) {
			if (layer != null && layer.size() > index) {
				return layer.elementAt(index);
			}
			Logger.warn(CLASS_NAME, "getLayer", "no layer: " + index);
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer("MapServer: name: ");
		str.append(serverName);
		synchronized (layer) {
			if (layer != null) {
				for (MapServerLayer l : layer) {
					str.append(" layer: ").append(l.getRawUrl());
				}
			}
		}
		str.append(" zoom: ").append(minZoomLevel).append("-").append(maxZoomLevel);
		return str.toString();
	}

	/**
	 * Fixed for every server, whatever tile sizes its layers report.
	 */
	public int getTileSizeX() {
		return 256;
	}

	public int getTileSizeY() {
		return 256;
	}
	
	/**
	 * Shared registry of every server constructed so far; null until the first successful
	 * construction.
	 */
	private static Vector<MapServer> servers = null;

}
