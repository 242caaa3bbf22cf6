package com.ralrovik.ralrovik.gps;

import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.Serializable;

/**
 * represents a geo position with latitude and longitude
 */
public class Position implements Serializable {
	private static final String CLASS_NAME = Position.class.getName();
	
	private static final long serialVersionUID = 1L;
	
	protected double lat;
	protected double lon;

	/**
	 * default constructor, initialize with NaN
	 */
	public Position() {
		lat = Double.NaN;
		lon = Double.NaN;
	}
	
	/**
	 * constructor with lat/lon values
	 * @param lat latitude
	 * @param lon longitude
	 */
	public Position(double lat, double lon) {
		super();
		this.lat = lat;
		this.lon = lon;
	}
	
	/**
	 * @return the lat
	 */
	public double getLatitude() {
		return lat;
	}
	
	/**
	 * @param lat the lat to set
	 */
	public void setLatitude(double lat) {
		this.lat = lat;
	}
	
	/**
	 * @return the lon
	 */
	public double getLongitude() {
		return lon;
	}
	
	/**
	 * @param lon the lon to set
	 */
	public void setLongitude(double lon) {
		this.lon = lon;
	}
	
	/**
	 * distance between this position and another
	 * @param target the other position
	 * @return the distance between them
	 */
	public float distanceTo(Position target) {
		return (float) CoordinateCalculator.distanceAndroid(lat, lon, target.lat, target.lon);
	} // distanceTo
	
	/**
	 * bearing between this position and another
	 * @param target the other position
	 * @return the bearing to the other position
	 */
	public float bearingTo(Position target) {
		return (float) CoordinateCalculator.bearingAndroid(lat, lon, target.lat, target.lon);
	} // bearingTo
	
	/**
	 * bearing
	 * @param x1 point 1
	 * @param y1 1
	 * @param x2 point 2
	 * @param y2 2
	 * @return the bearing
	 */
	public static double bearingTo(int x1, int y1, int x2, int y2) {
		// Angle is measured from the positive x axis towards positive y and then mirrored to pi/2
		// minus it, so (0,0) to (1,0) gives pi/2 and (0,0) to (0,1) gives 0. When x1 equals x2 the
		// division yields an infinity or NaN instead of throwing.
		double bear = -(Math.atan((y2 - y1) / (double) (x2 - x1)) - (Math.PI / 2));
		// Math.atan only covers half a turn, so targets to the left of the start are shifted by
		// pi; (0,0) to (-1,0) gives pi/2 plus pi, that is 3*pi/2.
		if (x2 < x1) {
			bear += Math.PI;
		}
		return bear;
	}
	
	/**
	 * useful for debugging
	 * @return String 
	 */
	public String toString() {
		StringBuffer erg = new StringBuffer("Position: lat: ");
		erg.append(getLatitude());
		erg.append("lon: ").append(getLongitude());
		return erg.toString();
	} // toString
	
	/**
	 * small, very simple function
	 * @param myValue the string to cleanup
	 * @return the cleaned string
	 */
	public static String cleanupCoordinate(final String myValue) {
		String input = myValue;
		// Lower case marker letters g, d and m, and s after a minute mark and digits, are turned
		// into marks before upper-casing, so a lower case s elsewhere still means south; the
		// "O" to "E" step treats a leading O as east. Degree, minute and second marks become the
		// letters d, m and s that the parser splits on.
		input = input.replace("g", "\u00b0").replace("d", "\u00b0").replace("m", "'").replaceAll("(['`\u00b4][0-9., ]*[0-9])s", "$1\"").toUpperCase().trim().replace(",", ".").replace("`", "'").replace("\u00b4", "'").replace("\u00b0", "d").replace("g", "d").replace("'", "m").replace("\"", "s").replace(",", ".").replace("O", "E");
		
		String erg = "";
		int i;
		char c;

		// only use numbers and selected signs
		for (i = 0; i < input.length(); ++i) {
			c = input.charAt(i);
			if (c == '1' || c == '2' || c == '3' || c == '4' ||
				c == '5' || c == '6' || c == '7' || c == '8' || c == '9' || c == '0' || // numbers
				c == '.' || c == 'm' || c == 's' || c == '-' ||                         // dot, minute, sec, minus
				c == 'N' || c == 'E' || c == 'S' || c == 'W' ||                         // nord, east, south, west
				c == 'd' || c == ' ' ) {                                                // degree place holder, blank

				erg = erg + c;
			} // if
		} // for

		// Runs of up to four blanks shrink to one; longer runs can leave more than one blank
		// behind.
		erg = erg.replace("    ", " ").replace("   ", " ").replace("  ", " "); // only 1 space for separators
		erg = erg.replace("N ", "N");
		erg = erg.replace("E ", "E");
		erg = erg.replace("S ", "S");
		erg = erg.replace("W ", "W");
		// remove blanks in front of the direction letters as well
		erg = erg.replace(" N", "N");
		erg = erg.replace(" E", "E");
		erg = erg.replace(" S", "S");
		erg = erg.replace(" W", "W");
		return erg.trim();
	} // cleanupCoordinate
	
	/**
	 * create a "bare" number string
	 * @param myValue the value to be cleared.
	 * @return the string
	 */
	public static String toDigits(final String myValue) {
		String erg = "";
		char c;

		// a comma is taken as decimal dot
		String input = myValue.replace(",", ".");

		// Only the first dot survives, so "1.2.3" becomes "1.23"; minus signs are kept wherever
		// they appear.
		boolean fist = true;
		for (int i = 0; i < input.length(); ++i) {
			c = input.charAt(i);
			switch (c) {
			case '0': // numbers
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '-':
				erg = erg + c;
				break;
			case '.':
				// only the first dot is kept
				if (fist) {
					fist = false;
					erg = erg + c;
				}
				break;
			default:
				break;
			}
		}
		
		return erg;
	}
	
	/**
	 * take a coordinate string and accepts N, S, E, W, d, °, m, s etc  or no signature, leading or trailing blanks and return a
	 * "double" value
	 * @param value the coordinate as string, can be either lat or lon, caller must know by context
	 * @return the double value, 0 on error
	 */
	public static double coordinateToDouble(final String value) {
		return coordinateToDouble(value, false);
	} // coordinateToDouble(String)
	
	
	/**
	 * take a coordinate string and accepts N, S, E, W, d, °, m, s etc  or no signature, leading or trailing blanks and return a
	 * "double" value
	 * @param value the coordinate as string, can be either lat or lon, caller must know by context
	 * @param verify log the parsing steps
	 * @return the double value, 0 on error
	 */
	public static double coordinateToDouble(final String value, boolean verify) {
		String degree = "";
		String min = "";
		
		double ret;
		int s1, s2 = -1;
		double sign = 1;

		if (verify) {
			Logger.warn(CLASS_NAME, "coordinateToDouble", "value: " + value);
		}

		ret = 0;
		try {
			// read the incoming coordinate
			// remove blanks etc.
			String barePos = cleanupCoordinate(value.trim());
			String pos = barePos;
			if (verify) {
				Logger.warn(CLASS_NAME, "coordinateToDouble", "barep: " + pos);
			}

			// be robust for not defined coordinate symbols like degrees, minutes, seconds
			if (!(pos.contains("d") || pos.contains(" "))) { // assume this is a simple numeric string only
				Logger.debug(CLASS_NAME, "coordinateToDouble", "no d");
				pos = pos.trim();
				if (pos.length() > 0) {
				  ret = Double.parseDouble(toDigits(pos));
				}
			} else {
				s1 = pos.indexOf("d"); // look for degree signature
				s2 = pos.indexOf(" "); // look for space, if signature is empty
				// The later of the degree marker and the first blank is taken as the split, so
				// "48d 30m" splits at the blank and the degree part becomes "48d", which toDigits
				// reduces to 48.
				s1 = Math.max(s1, s2); // get best splitter position

				// split
				degree = pos.substring(0, s1).trim();  // degree
				if (verify) {
					Logger.warn(CLASS_NAME, "coordinateToDouble", "degree: " + degree + " " + toDigits(degree));
				}
				// read the degree
				ret = Double.parseDouble(toDigits(degree));
				if (verify) {
					Logger.warn(CLASS_NAME, "coordinateToDouble", "d: " + ret);
				}
				// reduce the coordinates by left hand side
				pos = pos.substring(s1 + 1);

				// ---- minutes ----
				s1 = pos.indexOf("m"); // look for minute signature
				s2 = pos.indexOf(" "); // look for space, if signature is empty
				if (s1 == -1 && s2 == -1) {                             // no splitter, the rest are the minutes
					min = pos.trim();
					if (min.length() > 0) {
						// A negative degree value (also -0) pulls the minutes further from zero,
						// as in the branch with a minute splitter; otherwise minutes keep their sign.
						if (Math.copySign(1, ret) > 0) {
							// Example: "48d30" gives 48 plus 30/60, that is 48.5.
							ret += Double.parseDouble(toDigits(min)) / 60;
						} else {
							ret -= Math.abs(Double.parseDouble(toDigits(min))) / 60;
						}
					}
				} else {                                                // if at least one found
					s1 = Math.max(s1, s2);                              // get best splitter position
					// split min
					min = pos.substring(0, s1).trim();
					if (verify) {
						Logger.warn(CLASS_NAME, "coordinateToDouble", "min: " + min + " (" + ret + ")");
					}
					if (min.length() > 0) {
						ret += Math.copySign(1, ret) > 0 ? Double.parseDouble(toDigits(min)) / 60 : -Math.abs(Double.parseDouble(toDigits(min))) / 60;
					}

					// reduce the coordinates by left hand side
					pos = pos.substring(s1 + 1);

					if (verify) {
						Logger.warn(CLASS_NAME, "coordinateToDouble", "sec: " + pos + " (" + ret + ")");
					}
					// see, if we can find seconds
					if (pos.length() > 0) {
						s1 = pos.indexOf("s"); // look for second signature
						s2 = pos.indexOf(" "); // look for space, if signature is empty
						if (s1 == -1 && s2 == -1) {                            // if both false
						  s1 = pos.length();                              // use the str end
					    } else {
						   s1 = Math.max(s1, s2);                              // get best splitter position
					    }
						// split sec
						String sec = pos.substring(0, s1).trim();
						if (verify) {
							Logger.warn(CLASS_NAME, "coordinateToDouble", "sec: " + sec + " (" + ret + ")");
						}
						if (sec.length() > 0) {
							// add the common portion of a minute
							ret = ret + (Math.copySign(1, ret) > 0 ? Double.parseDouble(toDigits(sec)) / 60 / 60 : -Math.abs(Double.parseDouble(toDigits(sec))) / 60 / 60);
						}
					}
				}

			}

			// compute sign for west and south, where the minus operator is missing by caller
			if (barePos.contains("S") || barePos.contains("W")) {
				sign = -1;
			} else {
				sign = 1;
			}
			ret *= sign;

			if (verify) {
				Logger.warn(CLASS_NAME, "coordinateToDouble", "ret: " + ret);
			}
		} catch (Exception ex) {
			GUI.showInformation(ex.toString());
		}

	    return ret;
	} // coordinateToDouble
	
}
