/*
 * Checks the unpacking rules of the two downloaders against a local HTTP server that serves files
 * built in a temporary folder. The first test serves a complete and a truncated gzip of the same
 * bytes. Only the complete one may replace an existing target, and a URL with no file behind it
 * must leave the target alone too. The second test serves a zip with a non-map entry, an entry
 * whose path escapes its folder, and a map entry, and only the last may land in the map folder.
 * The two helpers gzip bytes in memory and write files after creating their parent folders.
 */
package com.ralrovik.ralrovik.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.net.Downloader;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.map.OpenAndroMapsDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The unpacking rules of the two downloaders, against the stand-in serving a folder of files
 * made here: Downloader gunzips into <file>.tmp and renames it over <file> only when the whole
 * download arrived; OpenAndroMapsDownloader unpacks only the .map entries of a zip and none whose
 * name leaves the map folder.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadUnpackTest extends StandInCase {

	@Test
	public void gzipReplacesTargetOnlyWhenComplete() throws Exception {
		File served = tmp.newFolder("served");
		byte[] db = "SQLite format 3\0 the new poi database".getBytes(StandardCharsets.UTF_8);
		byte[] gz = gzip(db);
		write(new File(served, "downloads/poi_new.db.gz"), gz);
		// Cutting 12 bytes removes the 8-byte gzip trailer (CRC-32 and uncompressed size) plus 4
		// bytes of deflate data, so the stream can never be read to a valid end.
		write(new File(served, "downloads/poi_cut.db.gz"), Arrays.copyOf(gz, gz.length - 12));
		standIn(served);
		File target = new File(tmp.newFolder("poi"), "poi_osm.db");
		// The target gets old content first, so a failed download shows up as that content left
		// unchanged.
		write(target, "the old one".getBytes(StandardCharsets.UTF_8));

		// The constructor is called only for its effect, and the file is read right after it, so
		// the test relies on the download being finished when the constructor returns.
		new Downloader(url("/downloads/poi_cut.db.gz"), target.getPath(), false, true);
		assertEquals("the old one", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		new Downloader(url("/downloads/poi_missing.db.gz"), target.getPath(), false, true);
		assertEquals("the old one", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

		new Downloader(url("/downloads/poi_new.db.gz"), target.getPath(), false, true);
		assertArrayEquals(db, Files.readAllBytes(target.toPath()));
		// After a complete download no .tmp file may be left beside the target.
		assertFalse(new File(target.getPath() + ".tmp").exists());
	}

	@Test
	public void zipUnpacksOnlyMapEntriesIntoMapFolder() throws Exception {
		File served = tmp.newFolder("served");
		File zip = new File(served, "downloads/maps/europe/Test.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Three entries: one without .map, one whose name climbs out of the folder with "..",
			// and the only one that should be unpacked.
			for (String name : new String[] {"readme.txt", "../escaped.map", "Test.map"}) {
				out.putNextEntry(new ZipEntry(name));
				// Each entry holds "content of " plus its own name, so the unpacked file's text
				// shows which entry it came from.
				out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
			}
		}
		standIn(served);
		File data = tmp.newFolder("data");
		Configuration.setDataDir(data.getPath());
		// The base URL ends with a slash, and "europe/Test" below completes it to the served path
		// downloads/maps/europe/Test.zip.
		Configuration.getInstance().setValue("map.openAndroMapsUrl", url("/downloads/maps/"));

		OpenAndroMapsDownloader.downloadMap("europe/Test");
		File map = new File(data, "map/Test.map");
		// downloadMap returns before the file exists, so the test polls for up to 10000 ms.
		assertTrue(RalroVikHost.waitFor(map::isFile, 10000));
		assertEquals("content of Test.map", new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8));
		// The folder listing must be exactly one name, which rules out readme.txt and any other
		// entry.
		assertEquals(Arrays.asList("Test.map"), Arrays.asList(new File(data, "map").list()));
		// "../escaped.map" resolved against the map folder would land directly in the data
		// directory, so that is where the test looks.
		assertFalse(new File(data, "escaped.map").exists());
	}

	private static byte[] gzip(byte[] data) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	private static void write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}
}
