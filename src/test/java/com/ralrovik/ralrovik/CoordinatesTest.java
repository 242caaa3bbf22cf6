/*
 * These tests pin down how Position parses typed coordinate strings and how CoordinateFormatter
 * writes them in each CoordinateFormat. A round-trip loop feeds every formatted value back through
 * coordinateToDouble, tying the two together. The singleton formatter's integer setting is also
 * checked.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;

import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.CoordinateFormatter.CoordinateFormat;
import com.ralrovik.ralrovik.gps.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Rules of coordinate parsing (typed destinations, GPX attributes) and formatting (position finder, settings). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CoordinatesTest {

	@Test
	public void parsesTypedForms() {
		assertEquals(48.1372, Position.coordinateToDouble(" 48.1372 "), 1e-9);
		// A comma is read as the decimal separator.
		assertEquals(48.5, Position.coordinateToDouble("48,5"), 1e-9);
		// Degrees plus decimal minutes: 48 + 8.232/60 = 48.1372.
		assertEquals(48.1372, Position.coordinateToDouble("N 48 08.232"), 1e-9);
		// Degrees, minutes and seconds: 8/60 + 13.92/3600 = 0.1372, so the total is 48.1372.
		assertEquals(48.1372, Position.coordinateToDouble("N 48\u00b0 08' 13.92\""), 1e-9);
		assertEquals(48.1372, Position.coordinateToDouble("48\u00b008\u00b413.92"), 1e-9);
		// S and W negate the result: 33 + 52.05/60 = 33.8675, returned as -33.8675.
		assertEquals(-33.8675, Position.coordinateToDouble("S 33 52.05"), 1e-9);
		assertEquals(-122.4175, Position.coordinateToDouble("W 122 25.05"), 1e-9);
		assertEquals(-48.1372, Position.coordinateToDouble("-48 08' 13.92\""), 1e-9);
		// The "O" prefix is accepted and keeps the value positive.
		assertEquals(11.5, Position.coordinateToDouble("O 11.5"), 1e-9);
		assertEquals(48.1761, Position.coordinateToDouble("48.1761"), 1e-9);
		// a malformed entry gives 0
		assertEquals(0, Position.coordinateToDouble("N.."), 0);
		// Cleanup upper-cases, turns the comma into a dot and removes every space.
		assertEquals("N48.1E11.5", Position.cleanupCoordinate(" n 48,1   e 11.5 "));
		// Only digits, a leading minus and the first dot are kept: "-48.1.2x" becomes "-48.12".
		assertEquals("-48.12", Position.toDigits("-48.1.2x"));
	}

	@Test
	public void formatsAndReadsBack() {
		assertEquals("48.13720000", CoordinateFormatter.formatCoordinate(48.1372, CoordinateFormat.FORMAT_DEGREE));
		assertEquals("48\u00b08.232000\"", CoordinateFormatter.formatCoordinate(48.1372, CoordinateFormat.FORMAT_DEGREE_MINUTES));
		assertEquals("48\u00b08'13.9200\"", CoordinateFormatter.formatCoordinate(48.1372, CoordinateFormat.FORMAT_DEGREE_MINUTES_SECONDS));
		// what the position finder shows is what its dialog reads back
		// (south and west as negative values, a degree of 0 with the sign only on the minutes)
		for (CoordinateFormat format : CoordinateFormat.values()) {
			for (double value : new double[] {48.1372, -33.8675, 0.1275, -0.1275}) {
				// Each format must read back within 1e-7, including values below one degree of
				// either sign.
				assertEquals(format.name(), value, Position.coordinateToDouble(CoordinateFormatter.formatCoordinate(value, format)), 1e-7);
			}
		}
		CoordinateFormatter formatter = CoordinateFormatter.getInstance();
		formatter.setCoordinateFormat(2);
		assertEquals(CoordinateFormat.FORMAT_DEGREE_MINUTES_SECONDS, formatter.getCoordinateFormat());
		// An out-of-range index such as 7 leaves the format at degrees-minutes-seconds.
		formatter.setCoordinateFormat(7);
		assertEquals(CoordinateFormat.FORMAT_DEGREE_MINUTES_SECONDS, formatter.getCoordinateFormat());
		formatter.setCoordinateFormat(0);
		// Index 0 selects plain degrees with eight decimals.
		assertEquals("11.57500000", formatter.formatCoordinate(11.575));
	}
}
