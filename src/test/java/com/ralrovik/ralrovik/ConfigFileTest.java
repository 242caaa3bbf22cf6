/*
 * Checks how Configuration reads, types and writes config.txt in a temporary folder. The file is
 * written first and the data directory set, and only then is an anonymous subclass created that
 * reads it. Read rules follow from the lines: "key = value" with spaces, no leading space or '#',
 * the value being everything after the first " = ", and the last duplicate winning. A saved file
 * is then compared line by line and reread by a second instance.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrovik.libator.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Rules of config.txt: which lines are read, typed getters and their defaults, what is written back. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConfigFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readWriteAndDefaults() throws Exception {
		File dir = tmp.newFolder("data");
		File file = new File(dir, "config.txt");
		// Each line stands for one rule: a comment, an indented key, a key without spaces, a blank
		// line, an extra " = " inside a value, a duplicate, boolean spellings, an unparsable
		// number, a float and a value with "|".
		Files.write(file.toPath(), Arrays.asList("# comment = no", " indented = no", "tight=no", "",
				"url = http://host/?a=b = c", "twice = 1", "twice = 2", "yes = YES", "on = on", "one = 1",
				"count = twelve", "scale = 1.25", "gpx.lastFiles = /a.gpx|true|-256 | /b.gpx|false|-16776961"));
		Configuration.setDataDir(dir.getPath());
		// setValue above must run first, because creating the instance is what reads the file.
		Configuration config = new Configuration() { };

		// Only the first " = " splits the line, so " = c" stays part of the value.
		assertEquals("http://host/?a=b = c", config.getValue("url"));
		assertEquals("2", config.getValue("twice"));
		assertNull(config.getValue("# comment"));
		assertNull(config.getValue(" indented"));
		assertNull(config.getValue("tight"));
		// "YES" and "on" read as true; "1" reads as false even with a default of true.
		assertTrue(config.getBooleanValue("yes") && config.getBooleanValue("on"));
		assertFalse(config.getBooleanValue("one", true));
		assertEquals(1.25f, config.getFloatValue("scale"), 0);
		assertEquals("/a.gpx|true|-256 | /b.gpx|false|-16776961", config.getValue("gpx.lastFiles"));
		// an unreadable number gives the default and stays as it is
		assertEquals(7, config.getIntValue("count", 7));
		assertEquals("twelve", config.getValue("count"));
		// a missing key takes its default, which is written with the file
		assertEquals(5, config.getIntValue("new.int", 5));
		assertEquals(0.5, config.getDoubleValue("new.double", 0.5), 0);
		assertTrue(config.getBooleanValue("new.flag", true));
		config.setValue("set.long", 42L);
		config.setValue("!not.saved", "x");

		config.saveConfigFile();
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals("# Configurationfile for RalroVik", lines.get(0));
		assertTrue(lines.get(1).startsWith("# Written "));
		// Two header lines come first, then entries sorted by key; lines ending "= NONE_VALUE" are
		// left out of the comparison.
		assertEquals(Arrays.asList("count = twelve", "gpx.lastFiles = /a.gpx|true|-256 | /b.gpx|false|-16776961",
				"new.double = 0.5", "new.flag = true", "new.int = 5", "on = on", "one = 1", "scale = 1.25", "set.long = 42",
				"twice = 2", "url = http://host/?a=b = c", "yes = YES"), lines.subList(2, lines.size()).stream()
				.filter(l -> !l.endsWith("= NONE_VALUE")).collect(java.util.stream.Collectors.toList()));
		// The unread "tight" line is not written back, not even with that marker.
		assertFalse(lines.contains("tight = NONE_VALUE"));

		// read back by the next start
		Configuration next = new Configuration() { };
		// A new instance rereads the saved file.
		assertEquals(42, next.getLongValue("set.long"));
		assertNull(next.getValue("!not.saved"));
	}
}
