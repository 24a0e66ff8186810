/*
 * Static helpers that pass a tag and message to android.util.Log at the debug, info and error
 * levels.
 */
package com.zf.utils;

import android.util.Log;

public class ZLog {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
