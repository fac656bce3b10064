// Stand-in for the map vendor's location SDK: takes fixes from the device's LocationManager
// (GPS provider if enabled, else network) and hands them to the registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationClient {
	private static final int TYPE_GPS = 61;
	private static final int TYPE_NETWORK = 161;
	private static final int TYPE_NO_FIX = 62;

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(toBDLocation(location));
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/** Listens to the device and hands on the last known fix (or a no-fix result) right away. */
	public void start() {
		started = true;
		String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// scanSpan is used as the minimum update time even below 1000 ms, where Baidu's client
		// would locate only once.
		locationManager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
		locate();
	}

	public void stop() {
		started = false;
		locationManager.removeUpdates(updates);
	}

	public boolean isStarted() {
		return started;
	}

	/** 0: a result follows on the main thread; 1: the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		locate();
		return 0;
	}

	private void locate() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last == null) {
					last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				deliver(last != null ? toBDLocation(last)
						: new BDLocation(TYPE_NO_FIX, 0.0, 0.0, 0f, format(System.currentTimeMillis())));
			}
		});
	}

	private void deliver(BDLocation location) {
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private static BDLocation toBDLocation(Location l) {
		int type = LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? TYPE_GPS : TYPE_NETWORK;
		// Coordinates are handed on as the device gives them, whereas Baidu's client converts them
		// to the coordinate type set in the options.
		return new BDLocation(type, l.getLatitude(), l.getLongitude(), l.getAccuracy(), format(l.getTime()));
	}

	private static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
