package com.ralrovik.ralrovik.map;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a tiny offline map in mapsforge's binary map format, version 3 (see mapsforge's
 * docs/Specification-Binary-Map-File.md): one sub-file (zoom 10-20, base zoom 14) with one block,
 * the zoom 14 tile TILE_X/TILE_Y near Funchal, holding a lake (natural=water) in its north-west
 * quarter, a building (building=yes) in its north-east quarter, a road (highway=primary) across
 * its lower part and two named villages (place=village). Feature positions are given in the
 * tile's pixels (0-255). stubs/data/maps/europe/Madeira.map is this file.
 */
final class TinyMapFile {
	static final byte ZOOM = 14;
	static final int TILE_X = 7422;
	static final int TILE_Y = 6618;
	/** lake, building (north-west, north-east quarter) and road row, in tile pixels */
	static final int[] LAKE = {32, 32, 96, 96};
	static final int[] BUILDING = {160, 32, 224, 96};
	static final int ROAD_Y = 192;

	private static final String[] POI_TAGS = {"place=village"};
	private static final String[] WAY_TAGS = {"natural=water", "building=yes", "highway=primary"};

	private TinyMapFile() {
	}

	static byte[] bytes() throws IOException {
		ByteArrayOutputStream pois = new ByteArrayOutputStream();
		poi(pois, 64, 150, "Vila");
		poi(pois, 190, 150, "Pico");
		ByteArrayOutputStream ways = new ByteArrayOutputStream();
		way(ways, 0, square(LAKE));
		way(ways, 1, square(BUILDING));
		way(ways, 2, new int[] {0, ROAD_Y, 255, ROAD_Y});

		ByteArrayOutputStream block = new ByteArrayOutputStream();
		// zoom table: every object from zoom 10 on, nothing more on 11..20
		vbeU(block, 2);
		vbeU(block, 3);
		for (int z = 11; z <= 20; z++) {
			vbeU(block, 0);
			vbeU(block, 0);
		}
		vbeU(block, pois.size());
		pois.writeTo(block);
		ways.writeTo(block);

		// header after the magic bytes and the header size field
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(3);
		// Offset of the file size field, filled in once the sub-file size is known.
		int fileSizeAt = h.size();
		h.writeLong(0);
		// A fixed creation time keeps the output byte-for-byte equal to the shipped file.
		h.writeLong(1700000000000L);
		// bounding box a little inside the tile, so that it covers one tile at zoom 14
		h.writeInt(micro(lat(255)));
		h.writeInt(micro(lon(1)));
		h.writeInt(micro(lat(1)));
		h.writeInt(micro(lon(255)));
		h.writeShort(256);
		string(h, "Mercator");
		// No optional header fields.
		h.writeByte(0);
		h.writeShort(POI_TAGS.length);
		for (String tag : POI_TAGS) {
			string(h, tag);
		}
		h.writeShort(WAY_TAGS.length);
		for (String tag : WAY_TAGS) {
			string(h, tag);
		}
		// One sub-file with base zoom 14, covering zooms 10 to 20.
		h.writeByte(1);
		h.writeByte(ZOOM);
		h.writeByte(10);
		h.writeByte(20);
		// 5 is the single tile index entry in front of the block.
		int subFileSize = 5 + block.size();
		// 20 magic bytes + 4 for the header size + the header so far + the two 8-byte fields
		// written next.
		long start = 20 + 4 + h.size() + 16;
		h.writeLong(start);
		h.writeLong(subFileSize);

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(file);
		f.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
		f.writeInt(header.size());
		byte[] headerBytes = header.toByteArray();
		long fileSize = start + subFileSize;
		// Writes the 8-byte file size big-endian over the zero placeholder.
		for (int i = 0; i < 8; i++) {
			headerBytes[fileSizeAt + i] = (byte) (fileSize >>> (56 - 8 * i));
		}
		f.write(headerBytes);
		// tile index: one 5-byte entry, the block right after the index, no water flag
		f.write(new byte[] {0, 0, 0, 0, 5});
		block.writeTo(f);
		return file.toByteArray();
	}

	private static int[] square(int[] r) {
		// Repeats the first corner at the end to close the ring: 5 points.
		return new int[] {r[0], r[1], r[2], r[1], r[2], r[3], r[0], r[3], r[0], r[1]};
	}

	private static void poi(ByteArrayOutputStream out, int px, int py, String name) throws IOException {
		// Offsets in microdegrees from the tile's top-left corner.
		vbeS(out, micro(lat(py)) - micro(lat(0)));
		vbeS(out, micro(lon(px)) - micro(lon(0)));
		// Upper nibble 5 stands for layer 0, lower nibble means one tag.
		out.write(5 << 4 | 1);
		vbeU(out, 0);
		// Flag: a name follows.
		out.write(0x80);
		string(out, name);
	}

	/** A way with one tag; xy are tile pixels, single delta encoded from the tile's top-left corner. */
	private static void way(ByteArrayOutputStream out, int tag, int[] xy) throws IOException {
		ByteArrayOutputStream w = new ByteArrayOutputStream();
		// Sub-tile bitmap with all 16 bits set, so the way is in every sub-tile.
		w.write(0xFF);
		w.write(0xFF);
		w.write(5 << 4 | 1);
		vbeU(w, tag);
		// No flags: no name, no data block count, single delta coordinates.
		w.write(0);
		// One coordinate block, then its node count.
		vbeU(w, 1);
		vbeU(w, xy.length / 2);
		int lastLat = micro(lat(0));
		int lastLon = micro(lon(0));
		for (int i = 0; i < xy.length; i += 2) {
			int lat = micro(lat(xy[i + 1]));
			int lon = micro(lon(xy[i]));
			vbeS(w, lat - lastLat);
			vbeS(w, lon - lastLon);
			lastLat = lat;
			lastLon = lon;
		}
		// The way is prefixed by its byte size, so it is built in a separate buffer first.
		vbeU(out, w.size());
		w.writeTo(out);
	}

	private static double lat(int py) {
		return MercatorProjection.pixelYToLatitude(TILE_Y * 256.0 + py, MercatorProjection.getMapSize(ZOOM, 256));
	}

	private static double lon(int px) {
		return MercatorProjection.pixelXToLongitude(TILE_X * 256.0 + px, MercatorProjection.getMapSize(ZOOM, 256));
	}

	private static int micro(double degrees) {
		return (int) Math.round(degrees * 1e6);
	}

	private static void string(java.io.OutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		vbeU(out, b.length);
		out.write(b);
	}

	private static void vbeU(java.io.OutputStream out, int v) throws IOException {
		// 7 bits per byte, low bits first, with 0x80 on every byte but the last. Example: 300
		// gives 0xAC 0x02.
		while (v > 0x7F) {
			out.write(v & 0x7F | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}

	/** Sign and magnitude: the last byte holds 6 bits and the sign in 0x40. */
	private static void vbeS(java.io.OutputStream out, int v) throws IOException {
		// Example: -100 gives 0xE4, then 0x40 (magnitude 0 in the last byte, plus the sign bit).
		int m = Math.abs(v);
		while (m > 0x3F) {
			out.write(m & 0x7F | 0x80);
			m >>>= 7;
		}
		out.write(m | (v < 0 ? 0x40 : 0));
	}
}
