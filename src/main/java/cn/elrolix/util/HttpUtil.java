/*
 * Sends form-encoded POST and plain GET requests and returns the reply body as UTF-8 text; every
 * server command goes to one path and is told apart by cmd. Both request paths turn an IOException
 * into the NET_ERR text instead of throwing, so callers always get a string to check for "err".
 * The file download writes the body to disk and reports success as a boolean. Photo upload builds
 * its own encoded body around the Base64 of a file and signals a network failure to a Handler.
 */
package cn.elrolix.util;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtil {
	// 公司服务器的接口路径，各功能用cmd参数区分
	public static final String ACTION = "/inf/txaction.xt";
	// 网络异常时的返回，S_Update按这段文字判断
	public static final String NET_ERR = "{\"err\":\"网络异常！\"}";

	// 登录，params: user, cominput, pass, phone_key
	public static String login(String server, String params) {
		return post(server + ACTION, "cmd=login&" + params);
	}

	// 注销，params: sid, ssn, ccn, part
	public static String logout(String server, String params) {
		return post(server + ACTION, "cmd=logout&" + params);
	}

	// 下载数据（params自带cmd），返回filemd或err
	public static String sync_d_mp(String server, String params) {
		return post(server + ACTION, params);
	}

	// 上传数据（params自带cmd和data）
	public static String sync_u_elrolix(String server, String params) {
		return post(server + ACTION, params);
	}

	// 按filemd下载压缩文件，保存到path
	public static boolean sync_d_mp_file(String server, String filemd, String path) {
		try {
			// Only filemd is URL-encoded here; login and logout pass their params exactly as
			// given.
			HttpURLConnection conn = open(server + ACTION, "cmd=sync_d_file&filemd=" + URLEncoder.encode(filemd, "UTF-8"));
			// A status other than 200 returns false before the output file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return false;
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(path);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			conn.disconnect();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// 上传照片：params里的每个值重新编码，再加上文件的Base64（参数file）；网络异常时通知handler(what=3)
	public static String httpPostBase64(String server, String file, String params, Handler handler) {
		StringBuffer sb = new StringBuffer();
		try {
			// Each name=value piece is split at its first "="; the value is URL-encoded and the
			// name kept, and pieces without "=" are dropped. For example, "ssn=a b&flag" becomes
			// "ssn=a+b&" before the file part.
			for (String p : params.split("&")) {
				int i = p.indexOf("=");
				if (i < 0) {
					continue;
				}
				sb.append(p.substring(0, i)).append("=").append(URLEncoder.encode(p.substring(i + 1), "UTF-8")).append("&");
			}
			// When the file can't be read, getFileBase64 gives "", so the request still goes out
			// with an empty file value.
			sb.append("file=").append(URLEncoder.encode(FileUtil.getFileBase64(file), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String result = post(server + ACTION, sb.toString());
		// The handler receives what=3 only on a network failure; the reply string is returned in
		// both cases.
		if (NET_ERR.equals(result)) {
			handler.sendEmptyMessage(3);
		}
		return result;
	}

	// GET url?params
	public static String Get(String url, String params) {
		return get(url + "?" + params);
	}

	// 取更新服务器上的版本信息
	public static String updateGetContent(String url) {
		return get(url);
	}

	// POST表单参数到url，返回答复正文
	public static String post(String url, String params) {
		try {
			// getInputStream throws IOException on HTTP 4xx and 5xx statuses, so those replies
			// also come back as NET_ERR.
			return read(open(url, params));
		} catch (IOException e) {
			e.printStackTrace();
			return NET_ERR;
		}
	}

	private static String get(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// These timeouts (10 s to connect, 30 s to read) match the ones used for POST in open.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			return read(conn);
		} catch (IOException e) {
			e.printStackTrace();
			return NET_ERR;
		}
	}

	// 以表单方式POST参数（UTF-8）
	private static HttpURLConnection open(String url, String params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		// params are written as given, only converted to UTF-8 bytes, so callers must URL-encode
		// the values themselves.
		out.write(params.getBytes("UTF-8"));
		out.close();
		return conn;
	}

	// 把返回内容读成UTF-8字符串
	private static String read(HttpURLConnection conn) throws IOException {
		InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			sb.append(buf, 0, len);
		}
		in.close();
		conn.disconnect();
		return sb.toString();
	}
}
