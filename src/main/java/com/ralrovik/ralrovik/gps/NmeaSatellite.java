/*
 * Holds one satellite's GSV data: name, elevation, azimuth and signal-to-noise ratio, plus the
 * time of construction. NmeaGpsPosition uses that time to skip entries older than two seconds. The
 * String setters map null or empty to 0 and otherwise parse an int, throwing NumberFormatException
 * on non-numeric text.
 */
package com.ralrovik.ralrovik.gps;

/**
 * holds satelitte information to display
 *
 */
public class NmeaSatellite {

	private String name=null;
	/**
	 * Set once at construction, so a satellite reported again must be a new object to count as
	 * fresh.
	 */
	private final long creationTime=System.currentTimeMillis();

	private int elevation=0;
	private int azimuth=0;
	private int signalNoiseRatio=0;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public int getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(int azimuth) {
		this.azimuth = azimuth;
	}

	public int getSignalNoiseRatio() {
		return signalNoiseRatio;
	}

	public void setSignalNoiseRatio(int signalNoiseRatio) {
		this.signalNoiseRatio = signalNoiseRatio;
	}

	public void setElevation(String elevation) {
		if(elevation==null || elevation.length()==0) {
			this.elevation=0;
		} else {
			this.elevation=Integer.parseInt(elevation);
		}
	}

	public void setAzimuth(String azimuth) {
		if(azimuth==null || azimuth.length()==0) {
			this.azimuth=0;
		} else {
			this.azimuth=Integer.parseInt(azimuth);
		}
	}

	public void setSignalNoiseRatio(String ratio) {
		// An empty SNR becomes 0, which NmeaGpsPosition.getNrSatUsed counts as not used.
		if(ratio==null || ratio.length()==0) {
			this.signalNoiseRatio=0;
		} else {
			this.signalNoiseRatio=Integer.parseInt(ratio);
		}
	}

	/**
	 * @return creation Time (system time in ms when object created)
	 */
	public long getCreationTime() {
		return creationTime;
	}

}
