package com.ralrovik.ralrovik.gps;

/**
 * Calculate distance, bearing, coordinates..
 * 
 */
public class CoordinateCalculator {
    /** radius of the earth (m) */
    public static final double AVERAGE_RADIUS_OF_EARTH = 6378137;
    /**
     * Mean earth radius; distance() uses the equatorial radius instead, which gives results about
     * 0.1% longer.
     */
    public static final double AVERAGE_RADIUS_OF_EARTH2 = 6371000;

    /** major axis WGS84 (m) */
    public static final double WGS84_MAJOR_AXIS = 6378137;
    /** semi-minor axis WGS84 (m) */
    public static final double WGS84_SEMI_MINOR_AXIS = 6356752.3142;
    public static final double AVERAGE_RADIUS_OF_EARTH3 = 6356752.3142;

    
    /** ellipsoid flattening */
    private static final double f = 0.0033528106718309896;
    /** ellipsoid params */
    private static final double aSqMinusBSqOverBSq = 0.006739496756586903;

    
    
    /**
     * Returns the distance between two coordinates in meters by using the radius
     * of the Earth
     * 
     * <em>Note:</em> For a more precise solution consider using the Vincenty inverse formula
     * for ellipsoids
     * 
     * @param lat1
     * @param long1
     * @param lat2
     * @param long2
     * @return Distance between the given two coordinates in meters
     */
    public static double distance(double lat1, double long1, double lat2, double long2) {
        double latDistance = Math.toRadians(lat1 - lat2);
        double lonDistance = Math.toRadians(long1 - long2);
        // Haversine formula on a sphere. Example: 1 degree of latitude apart gives c = 0.01745
        // rad, so about 111319 m.
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return AVERAGE_RADIUS_OF_EARTH * c;
    }
    
	/**
     * <p>
     * Calculate distance between two points with the Vincenty inverse formula
     * on the WGS84 ellipsoid (at most 20 iterations).
     * </p>
     * 
     * @param lat1
     *            is latitude 1
     * @param long1
     *            is longitude 1
     * @param lat2
     *            is latitude 2
     * @param long2
     *            is longitude 2
     * @return distance between the two points in meters
     */
    public static double distanceAndroid( double lat1, double long1, double lat2,
                                             double long2)
    {
        /* reduced latitudes, degrees converted to rads */
        double u1 = Math.atan(Math.tan(lat1 * 0.017453292519943295) * 0.996647189328169);
        // 0.996647... is 1 - f, which turns geodetic latitude into reduced latitude. 0.01745... is
        // PI/180.
        double u2 = Math.atan(Math.tan(lat2 * 0.017453292519943295) * 0.996647189328169);
        double cosU1 = Math.cos(u1);
        double cosU2 = Math.cos(u2);
        double sinU1 = Math.sin(u1);
        double sinU2 = Math.sin(u2);
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU1sinU2 = sinU1 * sinU2;

        // The longitude difference is taken as long2 - long1, in radians.
        double lonDiff = 0.017453292519943295 * long2 - long1 * 0.017453292519943295;
        double lambda = lonDiff;

        int i = 0;
        double coeffA = 0.0;
        double sigma = 0.0;
        double deltaSigma = 0.0;
        //iterate lambda until it converges
        while (i < 20) {
            double cosLambda = Math.cos(lambda);
            double sinLambda = Math.sin(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            double sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            double cosSigma = cosLambda * cosU1cosU2 + sinU1sinU2;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha;
            // Coincident points give sinSigma 0; setting sinAlpha to 0 avoids dividing by zero.
            if (sinSigma == 0.0) {
                sinAlpha = 0.0;
            } else {
                sinAlpha = sinLambda * cosU1cosU2 / sinSigma;
            }
            double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            double cos2SM;
            // cosSqAlpha is 0 only for lines along the equator, where the cos2SM term is defined
            // as 0.
            if (cosSqAlpha == 0.0) {
                cos2SM = 0.0;
            } else {
                cos2SM = cosSigma - sinU1sinU2 * 2.0 / cosSqAlpha;
            }
            double uSq = aSqMinusBSqOverBSq * cosSqAlpha;
            coeffA = uSq / 16384.0 * (((320.0 - 175.0 * uSq) * uSq - 768.0) * uSq + 4096.0) + 1.0;
            double coeffB = uSq / 1024.0 * (uSq * ((74.0 - 47.0 * uSq) * uSq - 128.0) + 256.0);
            double coeffC = f / 16.0 * cosSqAlpha * ((4.0 - cosSqAlpha * 3.0) * f + 4.0);
            double cos2SMSq = cos2SM * cos2SM;
            deltaSigma = coeffB * sinSigma * (cos2SM + coeffB / 4.0
                    * ((cos2SMSq * 2.0 - 1.0) * cosSigma - coeffB / 6.0 * cos2SM * (sinSigma * 4.0 * sinSigma - 3.0) * (cos2SMSq * 4.0 - 3.0)));
            double lambdaNew = lonDiff + (1.0 - coeffC) * f * sinAlpha
                    * (sigma + sinSigma * coeffC * (cos2SM + coeffC * cosSigma * (2.0 * cos2SM * cos2SM - 1.0)));
            // Stops when the relative change is below 1e-12. If lambdaNew is exactly 0 the
            // division gives NaN, so the test fails and the loop runs all 20 passes.
            // Near-antipodal points may not converge, and the last pass is used.
            if (Math.abs((lambdaNew - lambda) / lambdaNew) < 1e-12) {
                break;
            }
            i++;
            lambda = lambdaNew;
        }

        // The semi-minor axis b (6356752.3 m) is the axis the Vincenty distance needs.
        return coeffA * WGS84_SEMI_MINOR_AXIS * (sigma - deltaSigma);
    }


	
    /**
     * <p>
     * Calculate the bearing between two points with the Vincenty inverse
     * formula on the WGS84 ellipsoid (at most 20 iterations).
     * </p>
     * 
     * @param lat1
     *            is latitude 1
     * @param long1
     *            is longitude 1
     * @param lat2
     *            is latitude 2
     * @param long2
     *            is longitude 2
     * @return final bearing in radians from -PI to PI
     */
    public static double bearingAndroid( double lat1, double long1, double lat2,
                                             double long2)
    {
        /* reduced latitudes, degrees converted to rads */
        double u1 = Math.atan(Math.tan(lat1 * 0.017453292519943295) * 0.996647189328169);
        double u2 = Math.atan(Math.tan(lat2 * 0.017453292519943295) * 0.996647189328169);
        double cosU1 = Math.cos(u1);
        double cosU2 = Math.cos(u2);
        double sinU1 = Math.sin(u1);
        double sinU2 = Math.sin(u2);
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU1sinU2 = sinU1 * sinU2;

        double lonDiff = 0.017453292519943295 * long2 - long1 * 0.017453292519943295;
        double lambda = lonDiff;

        int i = 0;
        double cosLambda = 0.0;
        double sinLambda = 0.0;
        //iterate lambda until it converges
        while (i < 20) {
            cosLambda = Math.cos(lambda);
            sinLambda = Math.sin(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            double sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            double cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda;
            double sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha;
            if (sinSigma == 0.0) {
                sinAlpha = 0.0;
            } else {
                sinAlpha = cosU1cosU2 * sinLambda / sinSigma;
            }
            double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            double cos2SM;
            if (cosSqAlpha == 0.0) {
                cos2SM = 0.0;
            } else {
                cos2SM = cosSigma - sinU1sinU2 * 2.0 / cosSqAlpha;
            }
            double coeffC = f / 16.0 * cosSqAlpha * ((4.0 - cosSqAlpha * 3.0) * f + 4.0);
            double lambdaNew = lonDiff + (1.0 - coeffC) * f * sinAlpha
                    * (sigma + sinSigma * coeffC * (cos2SM + coeffC * cosSigma * (2.0 * cos2SM * cos2SM - 1.0)));
            // Same limit of 20 passes as distanceAndroid.
            if (Math.abs((lambdaNew - lambda) / lambdaNew) < 1e-12) {
                break;
            }
            i++;
            lambda = lambdaNew;
        }

        double cosU1sinU2 = sinU2 * cosU1;
        // The initial bearing is computed but not returned.
        double initialBearing = Math.atan2(cosU2 * sinLambda, cosU1sinU2 - sinU1 * cosU2 * cosLambda);
        // Final bearing at point 2, in radians from -PI to PI, measured clockwise from north.
        return Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1sinU2 * cosLambda);
    }    
}
