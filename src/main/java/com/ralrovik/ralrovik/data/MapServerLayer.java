package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.map.MapCalculator;
import com.ralrovik.ralrovik.map.MapImageBoundigBox;
import com.ralrovik.libator.Logger;
import com.github.goober.coordinatetransformation.positions.SWEREF99Position;
import com.github.goober.coordinatetransformation.positions.WGS84Position;

import java.io.Serializable;
import java.util.Vector;

/** This class contain information to describe a layer in
 * a map server.
 * MultiLayer are defined with several MapServerLayers into
 * a map server.
 * 
 *
 */
public class MapServerLayer implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String CLASS_NAME = MapServerLayer.class.getName();

	private String name = "OSM";
	private String copyright = null;
	private String rawUrl = null;
	/**
	 * Defaults that are restored at the start of every parse.
	 */
	private int maxZoomLevel = 18;
	private int minZoomLevel = 1;
	private int tileSizeX = 256;
	private int tileSizeY = 256;
	/**
	 * Local storage key template where only $z, $x and $y are filled in; for example x=3, y=5 at
	 * zoom 4 gives '4/3/5.png'.
	 */
	private static final String rawDbKey = "$z/$x/$y.png";

	private MapServerLayer(String layerdef, String copyright) {
		parse(layerdef);
		this.copyright = copyright;

		if (knownLayer == null) {
			knownLayer = new Vector<MapServerLayer>();
		}
		knownLayer.add(this);
	}

	public String getLayerName() {
		return name;
	}

	public void setLayerName(String name) {
		this.name = name;
	}

	public String getCopyright() {
		return copyright;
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

	public int getTileSizeX() {
		return tileSizeX;
	}

	public int getTileSizeY() {
		return tileSizeY;
	}

	public String getRawUrl() {
		return rawUrl;
	}

	/**
	 * Fills the template by regex replacement. $-y is the row counted from the bottom, 2^zoom - y
	 * - 1, so at zoom 3 row 2 becomes 5. $v is the quad key from MapCalculator.
	 */
	public String getUrl(int x, int y, int zoomLevel) {
		String url = rawUrl;
		String quad = MapCalculator.tileToQuadKey(x, y, zoomLevel);
		int zoomPow = (int) Math.pow(2d, zoomLevel);
		url = url.replaceAll("\\$x", x + "");
		url = url.replaceAll("\\$y", y + "");
		url = url.replaceAll("\\$-y", (zoomPow - y - 1) + "");
		url = url.replaceAll("\\$z", zoomLevel + "");
		url = url.replaceAll("\\$v", quad);
		// SWEREF placeholders are filled only when $SWEREF99x1 is present. The tile's bottom-left
		// corner gives x1 and y1 and its top-right corner gives x2 and y2, each converted from
		// WGS84 to SWEREF 99 TM, with x taking the projected latitude and y the longitude.
		if (url.indexOf("$SWEREF99x1") >= 0) {
			MapImageBoundigBox box = MapCalculator.tileToBoundigBox(this, x, y, zoomLevel);
			WGS84Position position = new WGS84Position(box.bottomLeftLat, box.bottomLeftLon);
			SWEREF99Position swerefPosition = new SWEREF99Position(position, SWEREF99Position.SWEREFProjection.sweref_99_tm);
			url = url.replaceAll("\\$SWEREF99x1", swerefPosition.getLatitude() + "");
			url = url.replaceAll("\\$SWEREF99y1", swerefPosition.getLongitude() + "");
			position = new WGS84Position(box.topRightLat, box.topRightLon);
			swerefPosition = new SWEREF99Position(position, SWEREF99Position.SWEREFProjection.sweref_99_tm);
			url = url.replaceAll("\\$SWEREF99x2", swerefPosition.getLatitude() + "");
			url = url.replaceAll("\\$SWEREF99y2", swerefPosition.getLongitude() + "");
			Logger.warn(CLASS_NAME, "getUrl", "new URL: " + url);
		}		

		return url;
	}

	public String getDbKey(int x, int y, int zoomLevel) {
		String key = rawDbKey;
		key = key.replaceAll("\\$x", x + "");
		key = key.replaceAll("\\$y", y + "");
		key = key.replaceAll("\\$z", zoomLevel + "");
		return key;
	}

	public String getDbName() {
		return name + ".db";
	}

	/**
	 * For example, name topo with suffix _cache gives 'topo_cache.db'.
	 */
	public String getDbName(String suffix) {
		return name + suffix + ".db";
	}

	/* Parse a definition like:
	 * name | url | max-zoom-level or min-max
	 * 
	 * Last is optional for user. if empty then default is used 
	 */
	void parse(String layerdef) {
		// Example: 'osm | <template> | 2-17' sets the name, rawUrl and zoom 2-17. With only two
		// fields the zoom stays at 1-18, and a third field with one number sets only the maximum.
		maxZoomLevel = 18;
		minZoomLevel = 1;
		tileSizeX = 256;
		tileSizeY = 256;

		String spliter = " | ";
		// Makes the pipe a literal in the split regex, so ' | ' including its blanks is the
		// separator.
		spliter = spliter.replace("|", "\\|");
		String[] value = layerdef.split(spliter);
		Logger.debug(CLASS_NAME, "parse", "values: " + value.length);
		if (value.length > 0) {
			// must be at least one value count from zero
			name = value[0];
		}
		if (value.length > 1) {
			rawUrl = value[1];
		}
		if (value.length > 2) {
			// Non-numeric parts throw NumberFormatException out of the constructor; a field with
			// more than one dash leaves the defaults.
			String[] zoomLevel = value[2].split("-");
			if (zoomLevel.length == 1) {
				maxZoomLevel = Integer.parseInt(zoomLevel[0]);
			} else if (zoomLevel.length == 2) {
				minZoomLevel = Integer.parseInt(zoomLevel[0]);
				maxZoomLevel = Integer.parseInt(zoomLevel[1]);
			}
		}
		Logger.info(CLASS_NAME, "parse", "new server: " + this.toString());
	}

	/**
	 * The first layer with an equal name wins. On a miss every known layer name is logged and null
	 * is returned, which MapServer.parse treats as an unknown layer.
	 */
	public static MapServerLayer getLayerByName(String layerName) {
		if (knownLayer == null) {
			loadKnownLayers();
		}
		if (knownLayer != null) {
			synchronized (knownLayer) {
				for (MapServerLayer layer : knownLayer) {
					if (layer.getLayerName().equals(layerName)) {
						return layer;
					}
				}
			}
		}
		Logger.warn(CLASS_NAME, "getLayerByName", "could not find '" + layerName + "' nr layer: " + knownLayer.size());
		synchronized (knownLayer) {
			for (MapServerLayer layer : knownLayer) {
				Logger.warn(CLASS_NAME, "getLayerByName", "available layer: '" + layer.getLayerName() + "'");
			}
		}
		return null;
	}

	/** load layer from config: predefined and render layers come with the
	 * app and user can add layer on his/her own. Note we do not know at this
	 * level to which server the layer belongs
	 */
	private static void loadKnownLayers() {
		Logger.info(CLASS_NAME, "loadKnownLayers", "start");
		int index = 1;
		String value;
		while (true) {
			value = RalroVikFactory.getInstance().
					getConfig().getValue("!map.layer" + index);
			if (value == null) {
				break;
			}
			try {
				String copyright = RalroVikFactory.getInstance().
						getConfig().getValue("!map.layerCopyright" + index);

				new MapServerLayer(value, copyright);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME, "loadKnownLayers", e);
			}
			index++;
		}
		index = 1;
		while (true) {
			value = RalroVikFactory.getInstance().
					getConfig().getValue("!map.layerRender" + index);
			if (value == null) {
				break;
			}
			try {
				String copyright = RalroVikFactory.getInstance().
						getConfig().getValue("!map.layerRENDERCopyright" + index);

				new MapServerLayer(value, copyright);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME, "loadKnownLayers", e);
			}
			index++;
		}
		index = 1;
		while (true) {
			final String prefName = "layerUser" + index;
			value = RalroVikFactory.getInstance().
					getConfig().getValue("!map." + prefName);
			if (value == null) {
				break;
			}
			try {
				String copyright = RalroVikFactory.getInstance().
						getConfig().getValue("!map.layerUserCopyright" + index);

				new MapServerLayer(value, copyright);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME, "loadKnownLayers", e);
			}
			index++;
		}
		// Null means no definition parsed successfully, since only the constructor creates the
		// Vector.
		if (knownLayer == null) {
			Logger.fatal(CLASS_NAME, "loadKnownLayers", "couldn't find even one layer");
		}
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer("MapServerLayer: name: ");
		str.append(name);
		str.append(" url: ").append(rawUrl);
		return str.toString();
	}

	class BoundigBox {

		float topleftX, topleftY, bottomrightX, bottomrightY;
	};

	/**
	 * Shared registry in load order; null until the first layer is constructed.
	 */
	private static Vector<MapServerLayer> knownLayer = null;
}
