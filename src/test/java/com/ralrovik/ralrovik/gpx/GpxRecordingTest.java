/*
 * Opens the GPX module, switches logging on with the go button, records three fixes and then
 * stops. The written file is parsed as XML to check the root attributes, a single track segment,
 * three track points and the fields of the second point.
 */
package com.ralrovik.ralrovik.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.gps.Device;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * "go" in the GPX module switches logging on; each fix becomes a track point of
 * gpxlogs/*.gpx (file name and count shown in the module); "stop" closes the file with its footer
 * and the speedometer summary.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpxRecordingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fixesAreRecordedUntilStop() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).start();
		host.press("GPX");
		Device.press(host.activity.getWindow().getDecorView(), "b_go96");
		// The go button is checked through the gpx.allowed configuration flag, which the stop
		// button sets back to false below.
		assertTrue(Configuration.getInstance().getBooleanValue("gpx.allowed", false));

		Device.fix(49.000, 8.0, 100, 5f);
		Device.fix(49.001, 8.0, 104.5, 6f);
		// The third fix carries an altitude of 20000 m, so the last point shows an out-of-range
		// altitude being left out.
		Device.fix(49.002, 8.0, 20000, 7f);
		// Log names are 14 digits followed by .gpx; exactly one such file means all three fixes
		// went into the same log.
		File[] logs = new File(host.dataDir, "gpxlogs").listFiles((d, n) -> n.matches("\\d{14}\\.gpx"));
		assertEquals(1, logs.length);
		TextView entries = host.activity.findViewById(R.id.gpx_entries);
		// The entry counter updates asynchronously, so the test polls for up to 3000 ms until it
		// reads 3.
		assertTrue(RalroVikHost.waitFor(() -> "3".equals(entries.getText().toString()), 3000));
		assertEquals(logs[0].getPath(), ((TextView) host.activity.findViewById(R.id.gpx_filename)).getText().toString());

		Device.press(host.activity.getWindow().getDecorView(), "b_stop96");
		assertEquals(false, Configuration.getInstance().getBooleanValue("gpx.allowed", true));
		String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// The distance summary is an XML comment after the closing gpx tag, which the DOM parser
		// below still accepts because comments may follow the root element.
		assertTrue(text.contains("</gpx>\n<!--\ndistance: "));

		Document gpx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(logs[0]);
		Element root = gpx.getDocumentElement();
		assertEquals("gpx", root.getTagName());
		assertEquals("1.0", root.getAttribute("version"));
		assertEquals("http://www.topografix.com/GPX/1/0", root.getAttribute("xmlns"));
		assertEquals(1, root.getElementsByTagName("trkseg").getLength());
		NodeList points = root.getElementsByTagName("trkpt");
		assertEquals(3, points.getLength());
		Element second = (Element) points.item(1);
		assertEquals("49.001", second.getAttribute("lat"));
		// Coordinates are written without trailing zeros, so longitude 8.0 appears as "8".
		assertEquals("8", second.getAttribute("lon"));
		assertEquals("1", child(second, "name"));
		assertEquals("6.0", child(second, "speed"));
		assertEquals("104.5", child(second, "ele"));
		// An hdop of "4.0" matches the accuracy of 4 that Device.fix sets on every fix.
		assertEquals("4.0", child(second, "hdop"));
		assertTrue(child(second, "time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
		// an altitude out of range (20 km) is left out
		assertEquals(0, ((Element) points.item(2)).getElementsByTagName("ele").getLength());
	}

	/**
	 * Returns the text of the first descendant with this tag; when there is none, item(0) returns
	 * null and the call throws a NullPointerException.
	 */
	private static String child(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}
}
