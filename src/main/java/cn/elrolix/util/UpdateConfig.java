/*
 * Reads this app's own version code and name from the package manager.
 */
package cn.elrolix.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class UpdateConfig {
	// 当前软件的版本号，取不到时为-1
	public static int getVerCode(Context context) {
		try {
			// Flags 0 asks only for the basic package info, which includes both version fields.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}

	// 当前软件的版本名，取不到时为""
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
