// Stand-in for the map vendor's search SDK: reverse geocoding through the device's android.location.Geocoder
// on a worker thread; the result is handed to the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng location = option.location;
		new Thread() {
			@Override
			public void run() {
				String address = null;
				if (Geocoder.isPresent()) {
					try {
						List<Address> list = new Geocoder(SDKInitializer.getContext())
								.getFromLocation(location.latitude, location.longitude, 1);
						if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
							address = list.get(0).getAddressLine(0);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult(location, address);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onGetReverseGeoCodeResult(result);
						}
					}
				});
			}
		}.start();
	}

	/** Results still on their way are dropped. */
	public void destroy() {
		listener = null;
	}
}
