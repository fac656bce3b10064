/*
 * Hex MD5 digests of a string's UTF-8 or GBK bytes, plus the current time as text.
 */
package cn.elrolix.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD {
	// 字符串(UTF-8)的MD5，32位小写十六进制
	public static String getMD5Str(String str) {
		return md5(str, "UTF-8");
	}

	// 字符串(GBK)的MD5，32位小写十六进制
	public static String getMD5Strgbk(String str) {
		return md5(str, "GBK");
	}

	// 当前时间 yyyy-MM-dd HH:mm:ss
	public static String gettime() {
		return DateUtil.TimeStamp2Date2();
	}

	private static String md5(String str, String charset) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(str.getBytes(charset));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				// OR with 0x100 forces three hex digits and substring drops the leading 1, which
				// keeps a leading zero, e.g. 0x0a gives "10a" and then "0a".
				sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, so callers never get a partial
			// digest.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
