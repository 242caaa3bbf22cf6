/*
 * Holds the latest NMEA-derived fix for one satellite system. Latitude and longitude go through
 * the Position setters, and altitude, direction, speed in km/h and the two accuracy values start
 * as NaN until set. String setters convert raw NMEA fields, mostly mapping null or empty to NaN,
 * though speed instead keeps its previous value. Satellites live in one shared Vector that every
 * access locks; adding replaces any entry with the same name. Reads go through getSatellites,
 * which copies out only entries created in the last two seconds, and both satellite counts are
 * built from that copy.
 */
package com.ralrovik.ralrovik.gps;

import java.util.Vector;

public class NmeaGpsPosition extends Position {
	private static final String CLASS_NAME = NmeaGpsPosition.class.getName();

	private static final long serialVersionUID = 1L;

	public enum Provider {
		UNSET,
		UNKNOWN,
		GPS,
		GLONASS,
		BEIDOU,
		GALILEO
	};

	Provider provider = Provider.UNKNOWN;

	/**
	 * NaN marks a value not yet received; the getters return it unchanged, so callers must test
	 * with Double.isNaN.
	 */
	double altitude = Double.NaN;
	double direction = Double.NaN;
	double speedKmh = Double.NaN;
	double accuracyHorizontal = Double.NaN;
	double accuracyVertical = Double.NaN;

	Vector<NmeaSatellite> satellites=new Vector<>();

	public NmeaGpsPosition() {
		super();
	}

	public NmeaGpsPosition(Provider p) {
		super();
		provider = p;
	}

	public void setProvider(Provider p) {
		provider = p;
	}

	public Provider getProvider() {
		return provider;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double alt) {
		altitude = alt;
	}

	public double getDirection() {
		return direction;
	}

	public void setDirection(double dir) {
		direction = dir;
	}

	public static double calculateLatFromNMEA(String inp) {
		if(inp==null || inp.isEmpty()) {
			return Double.NaN;
		}

		// could be: 4843.38587
		int i=inp.indexOf('.');
		// Minutes start two digits before the decimal point, e.g. "4843.38587": '.' at 4, f=2,
		// deg=48, min=43.38587, result 48+43.38587/60 ≈ 48.72310; input without '.' gives f=-3 and
		// substring throws.
		int f=i-2;
		int deg=Integer.parseInt(inp.substring(0, f));
		double min=Double.parseDouble(inp.substring(f));

		return deg+(min/60.0);
	}

	public static double calculateLonFromNMEA(String inp) {
		if(inp==null || inp.isEmpty()) {
			return Double.NaN;
		}
		int i=inp.indexOf('.');
		// could be: 01615.67282
		int f=i-2;
		int deg=Integer.parseInt(inp.substring(0, f));
		double min=Double.parseDouble(inp.substring(f));

		return deg+(min/60.0);
	}

	public void setLatitudeNMEA(String lat) {
		double l= NmeaGpsPosition.calculateLatFromNMEA(lat);
		// The result is always non-negative; callers negate it afterwards for S or W.
		setLatitude(l);
	}

	public void setLongitudeNMEA(String lon) {
		double l=calculateLonFromNMEA(lon);
		setLongitude(l);
	}

	public void setSpeedKnots(String speedKnots) {
		// Null or empty leaves the previous speed in place rather than resetting it to NaN.
		if(speedKnots!=null && !speedKnots.isEmpty()) {
			double knots=Double.parseDouble(speedKnots);
			// One knot is 1.852 km/h, so "10.0" stores 18.52.
			double kmh=knots*1.852;
			speedKmh=kmh;
		}
	}

	public void setDirection(String dir) {
		if(dir!=null && !dir.isEmpty()) {
			// A non-numeric field throws NumberFormatException to the caller.
			setDirection(Double.parseDouble(dir));
		} else {
			setDirection(Double.NaN);
		}
	}

	public void setAccuracyHorizontal(String acc) {
		if(acc!=null && !acc.isEmpty()) {
			accuracyHorizontal=Double.parseDouble(acc);
		} else {
			accuracyHorizontal=Double.NaN;
		}
	}

	public void setAccuracyVertical(String acc) {
		if(acc!=null && !acc.isEmpty()) {
			accuracyVertical=Double.parseDouble(acc);
		} else {
			accuracyVertical=Double.NaN;
		}
	}

	public void setAltitude(String alt) {
		if(alt==null || alt.length()==0) {
			altitude=Double.NaN;
		} else {
			altitude=Double.parseDouble(alt);
		}
	}

	public double getSpeedKmh() {
		return speedKmh;
	}

	public double getAccuracyHorizontal() {
		return accuracyHorizontal;
	}

	public double getAccuracyVertical() {
		return accuracyVertical;
	}

	/**
	 * Counts only satellites within the two-second window, not everything stored.
	 */
	public int getNrSat() {
		if(satellites!=null) {
			synchronized(satellites) {
				return getSatellites().size();
			}
		}
		return 0;
	}

	public int getNrSatUsed() {
		if(satellites!=null) {
			synchronized(satellites) {
				int c=0;
				for(NmeaSatellite s : getSatellites()) {
					// "Used" means SNR above zero; an empty SNR field parses to 0 and so counts as
					// not used.
					if(s.getSignalNoiseRatio()>0) {
						c++;
					}
				}
				return c;
			}
		}
		return 0;
	}

	public void notused_clearSatellites() {
		synchronized(satellites) {
			satellites.clear();
		}
	}

	public void  addSatellite(NmeaSatellite newSat) {
		synchronized(satellites) {
			// The loop breaks right after remove, so the iterator never advances over the changed
			// vector; old entries are filtered on read, not removed here.
			for(NmeaSatellite s : satellites) {
				if(s.getName().equals(newSat.getName())) {
					satellites.remove(s);
					break;
				}
			}
			satellites.add(newSat);
		}
	}

	/**
	 * @return satellites created within the last two seconds
	 */
	public Vector<NmeaSatellite> getSatellites() {
		// The copy is built under the lock so callers can iterate it without holding the lock.
		Vector<NmeaSatellite> satvec=new Vector<NmeaSatellite>();

		synchronized(satellites) {
			for(NmeaSatellite s : satellites) {
				if(s.getCreationTime() > (System.currentTimeMillis()-2*1000)) {
					satvec.add(s);
				}
			}
		}
		return satvec;
	}
}
