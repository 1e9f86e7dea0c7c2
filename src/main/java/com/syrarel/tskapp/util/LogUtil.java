package com.syrarel.tskapp.util;

import android.util.Log;

import com.syrarel.tskapp.BuildConfig;

import java.util.Map;

public class LogUtil {

	private static final String TAG = "tskapp";

	/**
	 * Null-safe: a null message is logged as "null".
	 */
	public static void err(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void debug(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/**
	 * The user-operation log (operationType, operationContent, operationDate, ...), written to the
	 * system log under its own tag. It does not block, since callers run on the UI thread.
	 */
	public static void writeLog(Map<String, Object> log) {
		Log.i(TAG + ".operation", String.valueOf(log));
	}
}
