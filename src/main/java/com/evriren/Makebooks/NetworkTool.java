/*
 * Fetches a URL over HTTP and streams the response body either into memory as UTF-8 text or into a
 * file. Both routes go through download, which copies the body in 4 KB chunks with a 5 s connect
 * timeout and a 10 s read timeout and throws on failure. getServerVerCode reads a JSON document
 * from the update address, stores its ggweb field in the given preferences and returns verCode,
 * turning any failure into 0.
 */
package com.evriren.Makebooks;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 连接服务器
 */
public class NetworkTool {

	//读取网址内容（UTF-8），失败时抛出异常
	public static String getContent(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		download(url, out);
		return out.toString("UTF-8");
	}

	//下载文件
	public static void getFile(String url, File file) throws Exception {
		// The file is created before any request is made, so after a failed download it is still
		// there, either empty or holding the bytes written so far.
		FileOutputStream out = new FileOutputStream(file);
		try {
			download(url, out);
		} finally {
			out.close();
		}
	}

	private static void download(String url, java.io.OutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		InputStream in = conn.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The stream is closed and the connection released here even when a read throws, and
			// the exception still reaches the caller.
			in.close();
			conn.disconnect();
		}
	}

	//获取公告地址和版本号，失败时返回0
	public static int getServerVerCode(SharedPreferences spdl) {
		try {
			JSONObject obj = new JSONObject(getContent(Config.UPDATE_SERVER + Config.UPDATE_XX));
			// ggweb is committed before verCode is read, so a response that has ggweb but no
			// verCode still updates the preference and then returns 0.
			spdl.edit().putString("ggweb", obj.getString("ggweb")).commit();
			return obj.getInt("verCode");
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
