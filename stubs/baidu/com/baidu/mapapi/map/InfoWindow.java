// Stand-in for the map vendor's map SDK: a view shown over the map at a position, yOffset pixels above it.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
	private final View view;

	/**
	 * This stub keeps only the view. The SDK's InfoWindow places it by position and yOffset.
	 */
	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
	}

	public View getView() {
		return view;
	}
}
