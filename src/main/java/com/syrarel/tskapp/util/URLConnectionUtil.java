package com.syrarel.tskapp.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls for worker threads. Each returns the response body, or null on any failure
 * or a status other than 200.
 */
public class URLConnectionUtil {

	private static final int TIME_OUT = 1000 * 30;

	public static String doGet(String url) {
		return request(url, null);
	}

	/**
	 * body is form text, "a=b&c=d", sent as given.
	 */
	public static String doPost(String url, String body) {
		return request(url, body == null ? "" : body);
	}

	private static String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			byte[] bytes = ApplicationUtil.getBytesFromInputStream(is);
			is.close();
			return bytes == null ? null : new String(bytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
