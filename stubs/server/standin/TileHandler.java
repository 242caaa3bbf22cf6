/*
 * Stand-in for a map tile server (tile.openstreetmap.org, a.tile.opencyclemap.org or a user's
 * LAYER: in maps.txt): GET /tiles/<z>/<x>/<y>.png answers a 256x256 PNG of one solid colour that
 * follows z/x/y, so that neighbouring tiles differ. It renders no map.
 * maps.txt:  LAYER: Local | http://127.0.0.1:<port>/tiles/$z/$x/$y.png | 1-18
 *            MAP: Local | Local          and config.txt: map.map = Local
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class TileHandler implements HttpHandler {
	public static final int SIZE = 256;
	private static final Pattern PATH = Pattern.compile("/tiles/(\\d+)/(\\d+)/(\\d+)\\.png");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
		if (!m.matches()) {
			StandInServer.send(exchange, 404, "text/plain", "no tile".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int z = Integer.parseInt(m.group(1));
		int x = Integer.parseInt(m.group(2));
		int y = Integer.parseInt(m.group(3));
		StandInServer.send(exchange, 200, "image/png", png(color(z, x, y)));
	}

	/** The tile's colour, 0xRRGGBB: a hash of z/x/y. */
	public static int color(int z, int x, int y) {
		int h = ((z * 31 + x) * 31 + y) * 0x9E3779B1;
		return (h ^ (h >>> 15)) & 0xFFFFFF;
	}

	/** A SIZE x SIZE PNG (8-bit RGB, no filter) filled with one colour. */
	static byte[] png(int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
			byte[] row = new byte[1 + 3 * SIZE];
			for (int i = 0; i < SIZE; i++) {
				row[1 + 3 * i] = (byte) (rgb >> 16);
				row[2 + 3 * i] = (byte) (rgb >> 8);
				row[3 + 3 * i] = (byte) rgb;
			}
			for (int i = 0; i < SIZE; i++) {
				z.write(row);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(SIZE);
		h.writeInt(SIZE);
		h.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
