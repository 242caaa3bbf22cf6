/*
 * Converts between latitude/longitude and Web Mercator tile indices, pixel positions, tile bounds
 * and quadkey strings at a given zoom, where each axis has 2^zoom tiles. Pixel methods scale tile
 * coordinates by the server's or the given tile size. tileLat and tileLon turn tile indices back
 * into corner coordinates, and tileToBoundigBox uses them. lat2y and lon2x give spherical Mercator
 * meters. All methods are static and keep no state.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.data.MapServerLayer;

/**
 * MapCalculator collects and calculates some map specific things (zoom, quad key etc...)<br>
 * <br>
 * <br>
 * This class contains no state (static methods) at all.<br>
 * 
 * 
 */

public class MapCalculator
{
    private static final double PI = 3.1415926535897932384626433;
    public static final double RADIUS = 6378137;  // Equatorial radius in meters
    public static final double QUARTER_PI = PI / 4;

    /**
     * For example, longitude 0 at zoom 1 gives 180/360*2 = 1, so tile 1. Longitude 180 gives
     * 2^zoom, one past the last tile.
     */
    public static int calcTileX(final double lon, final int zoom)
    {
        return (int) Math.floor((lon + 180) / 360 * Math.pow(2.0, zoom));
    }

    /**
     * Latitude 0 gives log(1) = 0, so the result is 2^zoom/2; at zoom 1 that is tile 1. The int
     * shift limits zoom to 0..30.
     */
    public static int calcTileY(final double lat, final int zoom)
    {
        double latrad = lat * PI/180;
        return (int) Math.floor((1 - Math.log(Math.tan(latrad) + 1 / Math.cos(latrad)) / PI) /2 * (1 << zoom));
    }

    /**
     * Adding 0.5 before floor rounds to the nearest pixel. With 256-pixel tiles at zoom 0,
     * longitude 0 gives 128.5, which becomes 128.
     */
    public static int calcPixelX(final MapServer mapServer, final double lon, final int zoom)
    {
        return (int) Math.floor((lon + 180) / 360 * Math.pow(2.0, zoom) * mapServer.getTileSizeX() + 0.5);
    }

    public static int calcPixelY(final MapServer mapServer, final double lat, final int zoom)
    {
        double latrad = lat * PI/180;
        return (int) Math.floor(mapServer.getTileSizeY() * (1 - Math.log(Math.tan(latrad) + 1 / Math.cos(latrad)) / PI) / 2 * (1 << zoom) + 0.5);
    }

    /**
     * Returns the northern edge of tile row y. Row 0 gives atan(sinh(PI)), about 85.05 degrees,
     * and row 2^(zoom-1) gives 0.
     */
    public static double tileLat(final int y, final int zoom)
    {
        return Math.atan(Math.sinh(PI - ((PI * y) / Math.pow(2.0, zoom - 1)))) * 180.0 / PI;
    }

    public static double tileLon(final int x, final int zoom)
    {
        // Returns the western edge of column x. For example, x 1 at zoom 1 gives 0.
        return x / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    /**
     * Works like tileLon with a fractional tile of pixelX/tileSize. With size 256, pixel 128 at
     * zoom 0 gives 0.5*360-180 = 0.
     */
    public static double pixel2lon(final MapServer mapServer, final int pixelX,final int zoom)
    {
        return pixelX * 1.0 / mapServer.getTileSizeX() / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    public static double pixel2lon(final int tileSize, final int pixelX,final int zoom)
    {
        return pixelX * 1.0 / tileSize / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    /**
     * Inverts calcPixelY by dividing the pixel by the tile size before the tileLat formula.
     */
    public static double pixel2lat(final MapServer mapServer, final int pixelY, final int zoom)
    {
        return Math.atan(Math.sinh(PI - ((PI * pixelY) / mapServer.getTileSizeY() / Math.pow(2.0, zoom - 1)))) * 180.0 / PI;
    }

    public static double pixel2lat(final int tileSize, final int pixelY, final int zoom)
    {
        return Math.atan(Math.sinh(PI - ((PI * pixelY) / tileSize / Math.pow(2.0, zoom - 1)))) * 180.0 / PI;
    }

    /**
     * Builds one digit per level, starting from the highest bit: an x bit adds 1 and a y bit adds
     * 2. For x 3, y 5, level 3 the result is "213". Level 0 gives an empty string.
     */
    public static String tileToQuadKey(final long tilex, final long tiley, final int levelOfDetail)
    {
        // Converts tile XY coordinates into a QuadKey at a specified level of detail.
        String quadKey = "";
        for (int i = levelOfDetail; i > 0; i--)
        {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tilex & mask) != 0)
            {
                digit++;
            }
            if ((tiley & mask) != 0)
            {
                digit++;
                digit++;
            }
            quadKey += digit;
        }
        return quadKey;
    }


    /**
     * Row y+1 gives the southern edge because rows grow southward, and column x+1 gives the
     * eastern edge.
     */
    public static MapImageBoundigBox tileToBoundigBox(final MapServerLayer layer, final int mapTileX, final int mapTileY,final int zoom)
    {
        layer.getTileSizeX();

        final MapImageBoundigBox bb = new MapImageBoundigBox();
        bb.bottomLeftLat  = tileLat(mapTileY + 1, zoom);
        bb.bottomLeftLon  = tileLon(mapTileX, zoom);
        bb.topRightLat = tileLat(mapTileY, zoom);
        bb.topRightLon = tileLon(mapTileX + 1, zoom);

        return bb;
    }

    /**
     * Latitude 0 maps to 0 meters.
     */
    public static double lat2y(final double a)
    {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(a) / 2)) * RADIUS;
    }

    /**
     * Longitude 180 maps to about 20037508 meters.
     */
    public static double lon2x(final double b)
    {
        return Math.toRadians(b) * RADIUS;
    }
}
