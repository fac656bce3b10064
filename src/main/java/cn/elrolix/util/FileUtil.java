/*
 * Small file helpers for deletion, Base64 reading, card state and folder checks.
 */
package cn.elrolix.util;

import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {
	// 删除文件
	public static boolean deleteFile(String path) {
		File file = new File(path);
		// Returns false for directories and missing paths, because isFile is checked first and
		// delete is then skipped.
		return file.isFile() && file.delete();
	}

	// 读取文件内容并转成Base64（不换行），读不到时返回""
	public static String getFileBase64(String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// NO_WRAP produces a single line with no line breaks. An empty file also gives "", the
			// same result as a read failure.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	// SD卡是否可用
	public static boolean isSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// 文件夹是否存在
	public static boolean isExistDir(String path) {
		return new File(path).isDirectory();
	}

	// 创建文件夹（含上级）
	public static boolean createDirs(String path) {
		// mkdirs returns false when the folder already exists, so false does not mean the folder
		// is missing.
		return new File(path).mkdirs();
	}
}
