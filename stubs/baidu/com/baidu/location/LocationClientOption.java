// Stand-in for the map vendor's location SDK: the settings LocationClient is given.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Battery_Saving
	}

	int scanSpan;

	/** The provider is chosen by LocationClient (GPS if enabled, else network), so the mode is not used. */
	public void setLocationMode(LocationMode mode) {
	}

	/** Coordinates are handed on as the device gives them, so the type is not used. */
	public void setCoorType(String coorType) {
	}

	/** Minimum time in ms between updates from the device. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
