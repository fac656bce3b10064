// Stand-in for the map vendor's search SDK: the address found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeResult {
	private final LatLng location;
	private final String address;

	ReverseGeoCodeResult(LatLng location, String address) {
		this.location = location;
		this.address = address;
	}

	/** The point that was looked up. */
	public LatLng getLocation() {
		return location;
	}

	/** The address, or null when none was found. */
	public String getAddress() {
		return address;
	}
}
