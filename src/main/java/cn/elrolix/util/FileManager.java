/*
 * Builds and remembers the photo folder under external storage, and forwards card checks and
 * folder creation.
 */
package cn.elrolix.util;

import android.os.Environment;

import java.io.File;

public class FileManager {
	// 拍照上传的照片副本所在文件夹（以/结尾），由getPathKuaiPai设置；原图在同级的kuaipai_yt
	public static String kpPath;

	// SD卡是否可用
	public static boolean isSD() {
		return FileUtil.isSD();
	}

	// 文件夹不存在时创建
	public static void createDir(String path) {
		// The result of mkdirs is ignored, so an existing folder is left as it is without any
		// signal.
		new File(path).mkdirs();
	}

	// 设置并返回公司ccn的拍照文件夹
	public static String getPathKuaiPai(String ccn) {
		// kpPath stays null until this runs; each call overwrites it with the folder for the
		// latest ccn.
		kpPath = Environment.getExternalStorageDirectory() + File.separator + "elrolix" + File.separator + ccn
				+ File.separator + "kuaipai" + File.separator;
		return kpPath;
	}
}
