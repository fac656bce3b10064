package cn.elrolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import cn.elrolix.baidu.LoginActivity;
import cn.elrolix.baidu.R;
import cn.elrolix.server.CrmServer;

/** Shared steps of the job tests: the server replacement, waiting on the app's threads, logging in. */
public final class TestSupport {
	/**
	 * The account login() uses when called without arguments.
	 */
	public static final String USER = "zhangsan", COM = "shifan", PASS = "123456";

	private TestSupport() {
	}

	/** Starts the server replacement (once per JVM) and mounts the card, as a device with one has. */
	public static CrmServer server() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under the authority "media", which MediaStore calls use, so scanFile reaches
		// MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		// Clears any address an earlier test in the same JVM left behind.
		address(null);
		return CrmServer.start();
	}

	/** Idles the main looper until the condition holds (the app's worker threads post their results there). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// 1200 rounds with a 25 ms sleep each: roughly 30 s before giving up.
		for (int i = 0; i < 1200; i++) {
			// Idling runs tasks posted to the main thread. The sleep gives worker threads time to
			// post theirs.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** Logs in through the login screen and answers the intent it starts (the main menu). */
	public static Intent login(String user, String com, String pass) throws Exception {
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.company)).setText(com);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		// The login screen reports success as the next started activity, which the wait below
		// picks up.
		login.findViewById(R.id.login).performClick();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return next[0];
	}

	public static Intent login() throws Exception {
		return login(USER, COM, PASS);
	}

	/** Puts the phone at a GPS fix taken now. */
	public static void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The time is set to now so the fix reads as current.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The address the phone's geocoder answers from now on (null: none). */
	public static void address(String line) {
		// A new list each time, so a list handed out earlier is not changed afterwards.
		DeviceGeocoder.addresses = new ArrayList<Address>();
		if (line != null) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, line);
			DeviceGeocoder.addresses.add(a);
		}
	}

	/**
	 * The device's media scanner, as far as the camera intents need it: from Android 11 a file:// EXTRA_OUTPUT of an
	 * app targeting below 30 is scanned (MediaStore.scanFile) when the capture starts; this scanner answers with the
	 * file's own Uri, so the camera (the test) writes the file the app named.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Any other method answers an empty Bundle.
			if ("scan_file".equals(method)) {
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			}
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The camera path needs none of the remaining operations. They answer null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * The phone's geocoding service (registered for all tests in robolectric.properties): every Geocoder answers the
	 * addresses set here (Robolectric's own shadow keeps them per Geocoder object, and the map stand-in makes a new one
	 * for each lookup).
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so every Geocoder and every test in the JVM share it. address() replaces it.
		 */
		public static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Answers the same list object whatever the coordinates and maxResults. A caller that
			// changes it changes later answers.
			return addresses;
		}
	}
}
