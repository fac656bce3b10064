/*
 * Reports whether the device currently has a connected network.
 */
package cn.elrolix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiUtil {
	// 判断网络是否可用，可用返回"ok"，否则"no"
	public static String HttpTest(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Any connected active network, of any type, gives "ok"; no active network gives "no".
		if (info != null && info.isConnected()) {
			return "ok";
		}
		return "no";
	}
}
