/*
 * Lets NMEA handling code ask its host to broadcast satellite or position changes.
 */
package com.ralrovik.ralrovik.gps;

public interface GpsService {
    void sendNmeaSatBroadcast();
    void sendNmeaPosBroadcast();
}
