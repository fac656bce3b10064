// Stand-in for the map vendor's location SDK: one fix as LocationClient hands it to its listeners.
package com.baidu.location;

public class BDLocation {
	private final int locType;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final String time;

	BDLocation(int locType, double latitude, double longitude, float radius, String time) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.time = time;
	}

	/** 61 = GPS fix, 161 = network fix, 62 = no fix (coordinates 0). */
	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	/** Fix time as "yyyy-MM-dd HH:mm:ss". */
	public String getTime() {
		return time;
	}
}
