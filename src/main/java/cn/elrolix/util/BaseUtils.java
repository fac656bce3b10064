/*
 * Reads one key from the app's bundled config.properties asset, loading the file again on every
 * call.
 */
package cn.elrolix.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BaseUtils {
	// 读取assets/config.properties里的设置（如服务器地址URL），没有时返回null
	public static String getLocalProperty(String key, Context context) {
		Properties props = new Properties();
		try {
			InputStream in = context.getAssets().open("config.properties");
			props.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return props.getProperty(key);
	}
}
