/*
 * Holds one satellite's sky position, signal strength and whether it was used in the fix, and
 * derives its constellation and display colour from them. A constellation set through setProvider
 * takes precedence. While the provider is still UNSET, getProvider works it out from the PRN range
 * instead. getColorARGB colours the satellite by that constellation and fades it when it has no
 * signal.
 */
package com.ralrovik.ralrovik.gps;

import android.graphics.Color;

public class GpsSatellite {
    int prn = 0;
    float snr = 0;
    float azimuth = 0;
    float elevation = 0;
    boolean inFix = false;
    NmeaGpsPosition.Provider provider = NmeaGpsPosition.Provider.UNSET;

    /**
     * An explicit provider is returned as is. Otherwise the PRN decides: below 64 is GPS, 64–99
     * GLONASS, 100–299 BEIDOU, 300–349 GALILEO, and 350 or more UNKNOWN. For example, PRN 120
     * gives BEIDOU, and the default PRN 0 gives GPS.
     */
    public NmeaGpsPosition.Provider getProvider() {
        NmeaGpsPosition.Provider ret = NmeaGpsPosition.Provider.UNKNOWN;
        if (provider != NmeaGpsPosition.Provider.UNSET)
            return provider;
        if (getPrn() < 64)
            ret = NmeaGpsPosition.Provider.GPS;
        else if (getPrn() < 100)
            ret = NmeaGpsPosition.Provider.GLONASS;
        else if (getPrn() < 300)
            ret = NmeaGpsPosition.Provider.BEIDOU;
        else if (getPrn() < 350)
            ret = NmeaGpsPosition.Provider.GALILEO;
        return ret;
    }

    public int getColorARGB() {
        int ret = getColorARGB(getProvider());
        // satellites without signal are drawn semi-transparent
        if (getSnr() <= 0)
            ret = ret & 0x88FFFFFF;
        return ret;
    }

    /**
     * Any provider without its own case, such as UNKNOWN or UNSET, is drawn white.
     */
    public static int getColorARGB(NmeaGpsPosition.Provider provider) {
        int ret = Color.WHITE;
        switch(provider) {
            case BEIDOU:
                ret = Color.RED;
                break;
            case GPS:
                ret = Color.YELLOW;
                break;
            case GALILEO:
                ret = Color.GREEN;
                break;
            case GLONASS:
                ret = 0xFF7777FF;
                break;
            default:
                break;
        }
        return ret;
    }

    public void setProvider(NmeaGpsPosition.Provider provider) {
        this.provider = provider;
    }

    public int getPrn() {
        return prn;
    }

    public void setPrn(int prn) {
        this.prn = prn;
    }

    public float getSnr() {
        return snr;
    }

    public void setSnr(float snr) {
        this.snr = snr;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public boolean usedInFix() {
        return inFix;
    }

    public void setUsedInFix(boolean inFix) {
        this.inFix = inFix;
    }
}
