/*
 * Formats a latitude or longitude as decimal degrees, as degrees and minutes, or as degrees,
 * minutes and seconds. A lazily created singleton holds the chosen format for the instance method,
 * while the static overload takes the format as an argument. Every pattern uses Locale.US symbols,
 * so the decimal separator is a dot.
 */
package com.ralrovik.ralrovik.gps;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CoordinateFormatter {

	  // Singleton implementation
    private static CoordinateFormatter INSTANCE;
    
    public enum CoordinateFormat {FORMAT_DEGREE,FORMAT_DEGREE_MINUTES,FORMAT_DEGREE_MINUTES_SECONDS};
    
    /**
     * Starts as decimal degrees until setCoordinateFormat picks another format.
     */
    private CoordinateFormat coordinateFormat = CoordinateFormat.FORMAT_DEGREE;
	
	public static synchronized CoordinateFormatter getInstance() {
		if (INSTANCE==null) {
			INSTANCE = new CoordinateFormatter();
		}
        return INSTANCE;
	}
	
	public String formatCoordinate(double coordinate) {
		return formatCoordinate(coordinate,coordinateFormat);
	}
	
	public static String formatCoordinate(double coordinate, CoordinateFormat format) {
		switch(format) {
		case FORMAT_DEGREE:
			return new DecimalFormat("0.00000000",DecimalFormatSymbols.getInstance(Locale.US)).format(coordinate);
		case FORMAT_DEGREE_MINUTES: {
			String sResult = "";
			
			// (int) truncates toward zero, so for 48.5 the degrees are 48 and the minutes (0.5*60)
			// are 30.000000; for a negative coordinate the fraction keeps its sign.
			int iDegree = (int)coordinate;
			sResult += iDegree+"°";
			
			sResult += new DecimalFormat("0.000000",DecimalFormatSymbols.getInstance(Locale.US)).format((coordinate-iDegree)*60);
			sResult += "\"";
			
			return sResult;
		}
		case FORMAT_DEGREE_MINUTES_SECONDS: {
			String sResult = "";
			
			int iDegree = (int)coordinate;
			sResult += iDegree+"°";
			
			// For 48.51, the fractional 0.51 degrees times 60 is about 30.6, so the minutes are
			// 30, and the leftover 0.6 times 60 gives 36.0000 seconds.
			double tmp = (coordinate-iDegree)*60;
			int iMinutes = (int)tmp;
			sResult += iMinutes+"'";
			
			tmp = (tmp-iMinutes)*60;
			sResult += new DecimalFormat("0.0000",DecimalFormatSymbols.getInstance(Locale.US)).format(tmp);
			sResult += "\"";

			return sResult;
		}
		default:
			return new DecimalFormat("0.00000000",DecimalFormatSymbols.getInstance(Locale.US)).format(coordinate);
		}
	}
	
	/**
	 * Takes the format's ordinal, 0 to 2; any other number leaves the current format unchanged.
	 */
	public void setCoordinateFormat(int format) {
		switch (format) {
		case 0:
			coordinateFormat = CoordinateFormat.FORMAT_DEGREE;
			break;
		case 1:
			coordinateFormat = CoordinateFormat.FORMAT_DEGREE_MINUTES;
			break;
		case 2:
			coordinateFormat = CoordinateFormat.FORMAT_DEGREE_MINUTES_SECONDS;
			break;
		}
	}
	
	public static String getCoordianteFormatText(CoordinateFormat format) {
		String formatText = "";
		switch (format) {
		case FORMAT_DEGREE:
			formatText = "xx.xxxxxxxx";
			break;
		case FORMAT_DEGREE_MINUTES:
			formatText = "xx\u00b0xx.xxxxxx'";
			break;
		case FORMAT_DEGREE_MINUTES_SECONDS:
			formatText = "xx\u00b0xx'xx.xxxx\"";
			break;
		default:
			formatText = "Unknown";
			break;
		}
		return formatText;
	}

	public CoordinateFormat getCoordinateFormat() {
		return coordinateFormat;
	}
}
