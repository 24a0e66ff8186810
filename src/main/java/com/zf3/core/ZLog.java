/*
 * Static helpers that pass to android.util.Log at each level, each with the caller's tag except
 * log(). Two helpers exist for the warning level.
 */
package com.zf3.core;

import android.util.Log;

/**
 * The zf3 log.
 */
public class ZLog {
	/**
	 * The tag used only by log().
	 */
	private static final String TAG = "zf3";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void verbose(String tag, String message) {
		Log.v(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void debug(String tag, String message, Throwable error) {
		Log.d(tag, message, error);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	/**
	 * Same as warn; the overload below also logs the throwable's stack trace.
	 */
	public static void warning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void warning(String tag, String message, Throwable error) {
		Log.w(tag, message, error);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void error(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}
}
