package com.ralrovik.ralrovik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Rules of NmeaPosition.parseNmea: GGA, RMC and GSA fill one position per talker, GSV fills its
 * satellites, and short or broken sentences change nothing. The parser is a singleton, so each
 * test uses its own talker.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NmeaParsingTest {
	/**
	 * The parser is a shared singleton, so state carries over between tests. That is why each test
	 * uses its own talker.
	 */
	private final NmeaPosition nmea = NmeaPosition.getInstance();

	@Test
	public void ggaRmcGsaFillTheGpsPosition() {
		nmea.parseNmea("$GPGGA,101010.0,3351.50,S,15112.25,W,1,05,1.5,-3.5,M,20.0,M,,*7A");
		NmeaGpsPosition gps = nmea.getGpsPosition();
		// 33°51.50' S gives -(33 + 51.50/60) = -33.858333.
		assertEquals(-33.858333, nmea.getLatitude(), 1e-6);
		// 151°12.25' W gives -(151 + 12.25/60) = -151.204167.
		assertEquals(-151.204167, nmea.getLongitude(), 1e-6);
		assertEquals(1.5, gps.getAccuracyHorizontal(), 1e-9);
		assertEquals(-3.5, nmea.getAltitude(), 1e-9);

		// knots to km/h; an empty course leaves the direction unset
		nmea.parseNmea("$GPRMC,101011.0,A,3351.50,S,15112.25,W,5.0,,290216,,,A*44");
		// 5.0 knots × 1.852 = 9.26 km/h.
		assertEquals(9.26, nmea.getSpeedKmh(), 1e-9);
		assertTrue(Double.isNaN(nmea.getBearing()));
		nmea.parseNmea("$GPRMC,101012.0,A,3351.60,S,15112.30,W,2.0,270.5,290216,,,A*69");
		// 33 + 51.60/60 = 33.86, negative for south.
		assertEquals(-33.86, nmea.getLatitude(), 1e-6);
		assertEquals(270.5, nmea.getBearing(), 1e-9);
		// 2.0 knots × 1.852 = 3.704 km/h.
		assertEquals(3.704, nmea.getSpeedKmh(), 1e-9);

		// GSA: HDOP and VDOP after the twelve satellite slots
		nmea.parseNmea("$GPGSA,A,3,10,15,17,18,19,20,24,28,,,,,1.1,0.9,1.4*32");
		// The first value after the slots (1.1) is skipped. HDOP 0.9 replaces the 1.5 from GGA.
		assertEquals(0.9, nmea.getHorizontalAccuracy(), 1e-9);
		assertEquals(1.4, gps.getAccuracyVertical(), 1e-9);
	}

	@Test
	public void gsvFillsSatellitesOfItsTalker() {
		nmea.parseNmea("$GLGSV,2,1,05,70,28,324,18,77,10,100,,79,67,306,25,69,54,250,18*6F");
		nmea.parseNmea("$GLGSV,2,2,06,88,25,082,16,78,48,047,*5A");
		NmeaGpsPosition glonass = nmea.getGlonassPosition();
		// Six satellites are listed across both sentences, whatever count each header gives.
		assertEquals(6, glonass.getNrSat());
		// 77 and 78 (last slot) have no SNR: in view, not used
		assertEquals(4, glonass.getNrSatUsed());
		// Sentences with the GL talker only touch the GLONASS position.
		assertEquals(0, nmea.getGpsPosition().getNrSat() + nmea.getBeidouPosition().getNrSat());

		// the next cycle replaces satellites by name
		nmea.parseNmea("$GLGSV,1,1,02,70,30,320,22,88,25,082,16*68");
		// This cycle lists only 70 and 88. They are updated by name and the other four stay, so
		// the count remains 6.
		assertEquals(6, glonass.getNrSat());
		for (NmeaSatellite s : glonass.getSatellites()) {
			if ("70".equals(s.getName())) {
				assertEquals(30, s.getElevation());
				assertEquals(320, s.getAzimuth());
				assertEquals(22, s.getSignalNoiseRatio());
			}
		}
	}

	@Test
	public void shortOrBrokenSentencesChangeNothing() {
		NmeaGpsPosition galileo = nmea.getGalileoPosition();
		nmea.parseNmea("$GAGGA,101010.0,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
		nmea.parseNmea("$GAGSV,1,1,01,11,40,120,33*5B");
		// Each sentence is cut short, has a non-digit in a number, lists no satellites, uses an
		// unknown talker, or is empty or bare.
		String[] broken = {
				"$GAGGA,101011.0,4807.038,N*00",
				"$GAGGA,101011.0,48x7.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*00",
				"$GARMC,101011.0,A,4900.000,N,00800.000,E,5.0*00",
				"$GARMC,101011.0,A,49x0.000,N,00800.000,E,5.0,,290216,,,A*00",
				"$GAGSA,A,3,10,15,17,18,19,20,24,28,,,1.2*00",
				"$GAGSV,1,x,01,12,40,120,33*00",
				"$GAGSV,1,1,00*00",
				"$XXGGA,101011.0,4900.000,N,00800.000,E,1,08,0.9,1.0,M,46.9,M,,*00",
				"", "$GA"};
		for (String s : broken) {
			nmea.parseNmea(s);
		}
		// 48 + 7.038/60 = 48.1173, still the value from the valid GGA.
		assertEquals(48.1173, galileo.getLatitude(), 1e-9);
		assertEquals(11.516667, galileo.getLongitude(), 1e-6);
		assertEquals(545.4, galileo.getAltitude(), 1e-9);
		assertEquals(0.9, galileo.getAccuracyHorizontal(), 1e-9);
		// No RMC was accepted, so the speed stays unset.
		assertTrue(Double.isNaN(galileo.getSpeedKmh()));
		// This is the one satellite from the valid GSV.
		assertEquals(1, galileo.getNrSat());
	}
}
