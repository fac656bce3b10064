/*
 * Unpacks a gzip file next to itself.
 */
package cn.elrolix.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GZIP {
	// 解压xxx.gz到同一文件夹的xxx，成功返回true
	public static boolean doUncompressFile(String path) {
		try {
			GZIPInputStream in = new GZIPInputStream(new FileInputStream(path));
			// The output name drops the last three characters whatever they are, so path should
			// end in ".gz", e.g. "data.db.gz" becomes "data.db".
			FileOutputStream out = new FileOutputStream(path.substring(0, path.length() - 3));
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
