/*
 * Singleton that parses NMEA sentences into four NmeaGpsPosition holders chosen by talker prefix:
 * $GP and $GN go to GPS, $GL to GLONASS, $GB and $BD to BeiDou, $GA to Galileo. RMC fills
 * position, speed and course; GGA fills position, horizontal accuracy and altitude; GSA fills both
 * accuracies; GSV fills satellites. The last GSV message of a cycle triggers position and
 * satellite broadcasts through the optional GpsService. The getters merge holders by preference,
 * GPS first and then GLONASS, adding BeiDou for altitude, bearing and speed. Parse errors are
 * caught and logged, so a bad sentence never reaches the caller.
 */
package com.ralrovik.ralrovik.gps;

import com.ralrovik.libator.LogLevel;
import com.ralrovik.libator.Logger;
import com.ralrovik.ralrovik.data.SpeedoData;

public class NmeaPosition {
	private static final String CLASS_NAME = NmeaPosition.class.getName();

	private static final NmeaPosition INSTANCE = new NmeaPosition();

	public final static String BROADCAST_POS_ACTION = "com.ralrovik.data.nmea.pos.change";
	public final static String BROADCAST_SAT_ACTION = "com.ralrovik.data.nmea.sat.change";

	/**
	 * Static and false by default; only main turns it on.
	 */
	private static boolean trace=false;

	private final NmeaGpsPosition gpsPosition=new NmeaGpsPosition(NmeaGpsPosition.Provider.GPS);
	private final NmeaGpsPosition glonassPosition=new NmeaGpsPosition(NmeaGpsPosition.Provider.GLONASS);
	private final NmeaGpsPosition beidouPosition=new NmeaGpsPosition(NmeaGpsPosition.Provider.BEIDOU);
	private final NmeaGpsPosition galileoPosition=new NmeaGpsPosition(NmeaGpsPosition.Provider.GALILEO);

	/**
	 * @return the instance
	 */
	public static NmeaPosition getInstance() {
		return INSTANCE;
	}

	public void parseNmea(String nmea) {
		parseNmea(nmea, null);
	}

	public void parseNmea(String nmea, GpsService gpsService) {
		try {
			if(trace) Logger.trace(CLASS_NAME, "parseNmea", "nmea: "+nmea);

			NmeaGpsPosition ptorecv=null;
			// Combined $GN sentences are stored in the GPS holder.
			if(nmea.startsWith("$GP") || (nmea.startsWith("$GN"))) {
				ptorecv=gpsPosition;
			} else if(nmea.startsWith("$GL")) {
				ptorecv=glonassPosition;
			} else if(nmea.startsWith("$GB") || (nmea.startsWith("$BD"))) {
				ptorecv=beidouPosition;
			} else if(nmea.startsWith("$GA")) {
				ptorecv=galileoPosition;
			} else {
				if(trace) Logger.trace(CLASS_NAME, "parseNmea", "unknown nmea sentence: "+nmea);
				return;
			}

			// The offset 3 skips "$" plus the two-letter talker, so "$GPRMC," matches "RMC,".
			if(nmea.startsWith("RMC,",3)) {
				String[] toks=nmea.split(",");
				int len=toks.length;
				// split drops trailing empty fields, so the count varies; the sample
				// "$GPRMC,145637.0,A,4948.905403,N,00830.604534,E,0.0,0.0,290216,0.5,W,A*1F" gives
				// 13 tokens.
				if(len==13 || len==14) {
					ptorecv.setLatitudeNMEA(toks[3]);
					if("S".equals(toks[4])) {
						ptorecv.setLatitude(-ptorecv.getLatitude());
					}
					ptorecv.setLongitudeNMEA(toks[5]);
					if("W".equals(toks[6])) {
						ptorecv.setLongitude(-ptorecv.getLongitude());
					}
					if(trace) Logger.trace(CLASS_NAME, "parseNmea", "speed: "+toks[7]);
					ptorecv.setSpeedKnots(toks[7]);
					if(trace) Logger.trace(CLASS_NAME, "parseNmea", "dir: "+toks[8]);
					// An empty course field keeps the previous direction instead of clearing it.
					if(toks[8].length()>0) {
						ptorecv.setDirection(toks[8]);
					}
				} else if(len==17) {
					// RMC variant with the decimal parts in separate tokens
					ptorecv.setLatitudeNMEA(toks[3]+'.'+toks[4]);
					// In this layout every decimal point became a comma, so integer and fraction
					// tokens are joined again with '.' before converting.
					if("S".equals(toks[5])) {
						ptorecv.setLatitude(-ptorecv.getLatitude());
					}
					ptorecv.setLongitudeNMEA(toks[6]+'.'+toks[7]);
					if("W".equals(toks[8])) {
						ptorecv.setLongitude(-ptorecv.getLongitude());
					}
					if(trace) Logger.trace(CLASS_NAME, "parseNmea", "speed: "+toks[9]+'.'+toks[10]);
					ptorecv.setSpeedKnots(toks[9]+'.'+toks[10]);
					if(trace) Logger.trace(CLASS_NAME, "parseNmea", "dir: "+toks[11]);
					if(toks[11].length()>0) {
						ptorecv.setDirection(toks[11]);
					}
				} else {
					Logger.warn(CLASS_NAME, "parseNmea", "wrong sentence: "+nmea+" token: "+toks.length);
				}
			} else if(nmea.startsWith("GGA,",3)) {
				String[] toks=nmea.split(",");
				int len=toks.length;
				// The 18-token form is the same comma-split layout as the 17-token RMC.
				if(len==18) {
					ptorecv.setLatitudeNMEA(toks[2]+'.'+toks[3]);
					if("S".equals(toks[4])) {
						ptorecv.setLatitude(-ptorecv.getLatitude());
					}
					ptorecv.setLongitudeNMEA(toks[5]+'.'+toks[6]);
					if("W".equals(toks[7])) {
						ptorecv.setLongitude(-ptorecv.getLongitude());
					}
					ptorecv.setAccuracyHorizontal(toks[10]);
					ptorecv.setAltitude(toks[11]+"."+toks[12]);
				} else if(len==15 || (len==16)) {
					ptorecv.setLatitudeNMEA(toks[2]);
					if("S".equals(toks[3])) {
						ptorecv.setLatitude(-ptorecv.getLatitude());
					}
					ptorecv.setLongitudeNMEA(toks[4]);
					if("W".equals(toks[5])) {
						ptorecv.setLongitude(-ptorecv.getLongitude());
					}
					ptorecv.setAccuracyHorizontal(toks[8]);
					ptorecv.setAltitude(toks[9]);
				} else {
					Logger.warn(CLASS_NAME, "parseNmea", "wrong sentence: "+nmea+" token: "+toks.length);
				}
			} else if(nmea.startsWith("GSA,",3)) {
				// The checksum is cut off first; the sample GSA gives 18 tokens, with 0.7 at index
				// 16 and 0.8 at index 17.
				String[] toks=nmea.split("\\*")[0].split(",");
				if(toks.length>12) {
					ptorecv.setAccuracyHorizontal(toks[16]);
					ptorecv.setAccuracyVertical(toks[17]);
				}
			} else if(nmea.startsWith("GSV,",3)) {
				// Limit -1 keeps trailing empty fields, so a satellite with no SNR still fills its
				// four-field block.
				String[] toks=nmea.split("\\*")[0].split(",", -1);
				// At most six tokens means no full satellite block, so the sentence is skipped.
				if(toks.length<=6) return;

				// The value is discarded; a non-numeric message number just throws into the catch
				// below.
				Integer.parseInt(toks[2]);
				// Blocks of name, elevation, azimuth and SNR start at index 4, and i<length-3
				// keeps i+3 in range; the sample "$GLGSV,2,2,08,...,78,48,047," has 20 tokens, so
				// i runs 4, 8, 12 and 16, and the last satellite gets SNR 0.
				for(int i=4;i<toks.length-3;i+=4) {
					NmeaSatellite sat=new NmeaSatellite();
					sat.setName(toks[i]);
					sat.setElevation(toks[i+1]);
					sat.setAzimuth(toks[i+2]);
					sat.setSignalNoiseRatio(toks[i+3]);
					ptorecv.addSatellite(sat);
				}

				// Field 1 is the total message count and field 2 the message number, so "3,3"
				// marks the last message.
				if(toks[1].equals(toks[2])) {
					// last GSV message of the cycle - notify service
					sendPosition(gpsService);
					if(gpsService!=null) {
						// Both broadcasts are sent only from here, so a receiver that sends no GSV
						// never triggers them.
						gpsService.sendNmeaSatBroadcast();
					}
				}
			} else if(nmea.startsWith("VTG,",3)) {
				// ignore
			} else if(nmea.startsWith("Fake")) {
				// ignore
			} else {
				if(trace) Logger.trace(CLASS_NAME, "parseNmea", "line not parsed: "+nmea);
			}
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, "parseNmea", nmea);
			Logger.warn(CLASS_NAME, "parseNmea", t);
		}
	}

	private void sendPosition(GpsService gpsService) {
		if(gpsService!=null) {
    		gpsService.sendNmeaPosBroadcast();
		}
	}

	/**
	 * @return the provider GPS
	 */
	public NmeaGpsPosition getGpsPosition() {
		return gpsPosition;
	}

	/**
	 * @return the provider GLONASS
	 */
	public NmeaGpsPosition getGlonassPosition() {
		return glonassPosition;
	}

	public NmeaGpsPosition getBeidouPosition() {
		return beidouPosition;
	}

	public NmeaGpsPosition getGalileoPosition() {
		return galileoPosition;
	}

	/**
	 * @return latitude or NaN if not valid
	 */
	public double getLatitude() {
		// GPS wins, with GLONASS as the fallback; BeiDou and Galileo are not used for latitude.
		if(!Double.isNaN(gpsPosition.getLatitude())) {
			return gpsPosition.getLatitude();
		}
		return glonassPosition.getLatitude();
	}

	/**
	 * @return longitude or NaN if not valid
	 */
	public double getLongitude() {
		if(!Double.isNaN(gpsPosition.getLongitude())) {
			return gpsPosition.getLongitude();
		}
		return glonassPosition.getLongitude();
	}

	public double getHorizontalAccuracy() {
		if(!Double.isNaN(gpsPosition.getAccuracyHorizontal())) {
			return gpsPosition.getAccuracyHorizontal();
		}
		return glonassPosition.getAccuracyHorizontal();
	}

	public double getAltitude() {
		if(!Double.isNaN(gpsPosition.getAltitude())) {
			return gpsPosition.getAltitude();
		}
		if(!Double.isNaN(glonassPosition.getAltitude())) {
			return glonassPosition.getAltitude();
		}
		// BeiDou is the last fallback and may itself be NaN.
		return beidouPosition.getAltitude();
	}

	/**
	 * @return direction or NaN if not valid
	 */
	public double getBearing() {
		if(!Double.isNaN(gpsPosition.getDirection())) {
			return gpsPosition.getDirection();
		}
		if(!Double.isNaN(glonassPosition.getDirection())) {
			return glonassPosition.getDirection();
		}
		return beidouPosition.getDirection();
	}

	/**
	 * @return speed kmh
	 */
	public double getSpeedKmh() {
		if(!Double.isNaN(gpsPosition.getSpeedKmh())) {
			return gpsPosition.getSpeedKmh();
		}
		if(!Double.isNaN(glonassPosition.getSpeedKmh())) {
			return glonassPosition.getSpeedKmh();
		}
		return beidouPosition.getSpeedKmh();
	}

	public double getSpeedMph() {
		// A NaN km/h speed stays NaN after conversion.
		return getSpeedKmh()*SpeedoData.KMH_TO_MPH;
	}

	public int getNrSatallitesUsed() {
		// Adds GPS, GLONASS and BeiDou; Galileo satellites are not counted.
		return gpsPosition.getNrSatUsed()+glonassPosition.getNrSatUsed()+beidouPosition.getNrSatUsed();
	}

	public int getNrSatallites() {
		return gpsPosition.getNrSat()+glonassPosition.getNrSat()+beidouPosition.getNrSat();
	}

	public static void main(String arg[]) {
		// Runs the sample sentences with tracing to the console; no service is passed, so no
		// broadcasts are sent.
		trace=true;
		Logger.enableConsoleLogging();
		Logger.setLoglevel(LogLevel.TRACE);
		Logger.warn(CLASS_NAME, "main", "start");

		String nmeas[] =new String[] {
				"$GPGLG,VER2,HYBRID,290216,145636.0,42517,4948.905408,N,0830.604529,E,103.0,,0.0,0.0,10.0,TP,Seoul,,,0,0,,*5C\n",
				"$GPGLG,VER2,GNSS,290216,145636.0,42517,4948.905408,N,0830.604529,E,103.0,,0.0,0.0,10.0,TP,Seoul,,,0,0,,*59\n",
				"$GLGSV,2,1,08,70,28,324,18,77,,,16,79,67,306,25,69,54,250,18*55\n",
				"$GLGSV,2,2,08,88,25,082,16,87,20,029,20,68,23,191,17,78,48,047,*63\n",
				"$GPGSV,3,1,12,10,13,323,20,11,01,028,23,12,16,216,19,15,70,244,27*7C\n",
				"$GPGSV,3,2,12,17,33,098,31,18,25,291,17,19,21,133,27,20,17,224,21*70\n",
				"$GPGSV,3,3,12,24,45,278,21,28,36,052,28,30,03,085,25,13,50,146,*7F\n",
				"$GPGGA,145637.0,4948.905403,N,00830.604534,E,1,08,0.7,102.8,M,48.0,M,,*57\n",
				"$GNGNS,145637.0,4948.905403,N,00830.604534,E,AA,13,0.7,102.8,48.0,,*69\n",
				"$GPVTG,0.0,T,0.5,M,0.0,N,0.0,K,A*26\n",
				"$GPRMC,145637.0,A,4948.905403,N,00830.604534,E,0.0,0.0,290216,0.5,W,A*1F\n",
				"$GPGSA,A,2,10,15,17,18,19,20,24,28,,,,,1.1,0.7,0.8*30\n",
				"$GNGSA,A,2,10,15,17,18,19,20,24,28,,,,,1.1,0.7,0.8*2E\n",
				"$GNGSA,A,2,68,69,70,87,88,,,,,,,,1.1,0.7,0.8*2B\n",
		};
		for(String nmea : nmeas) {
			NmeaPosition.getInstance().parseNmea(nmea);
		}
	}
}
