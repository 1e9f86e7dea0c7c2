package com.syrarel.tskapp.util;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonUtil {

	/**
	 * Never null: a missing key or a JSON null gives "".
	 */
	public static String getString(JSONObject obj, String key) {
		return obj.isNull(key) ? "" : obj.optString(key, "");
	}

	/**
	 * 0 when missing; numeric strings are accepted.
	 */
	public static int getInt(JSONObject obj, String key) {
		return obj.optInt(key, 0);
	}

	public static long getLong(JSONObject obj, String key) {
		return obj.optLong(key, 0);
	}

	public static float getFloat(JSONObject obj, String key) {
		return (float) obj.optDouble(key, 0);
	}

	/**
	 * Accepts "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or epoch milliseconds; null when missing or
	 * unreadable.
	 */
	public static Date getDate(JSONObject obj, String key) {
		String value = getString(obj, key);
		if (value.length() == 0) {
			return null;
		}
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String format : formats) {
			try {
				return new SimpleDateFormat(format).parse(value);
			} catch (ParseException e) {
			}
		}
		try {
			return new Date(Long.parseLong(value));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean exists(JSONObject obj, String key) {
		return obj.has(key) && !obj.isNull(key);
	}
}
