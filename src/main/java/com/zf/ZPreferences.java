package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's own settings, kept in the application's SharedPreferences.
 */
public class ZPreferences {
	public static final ZPreferences instance = new ZPreferences();
	private static final String NAME = "ZPreferences";

	/**
	 * With commit the value is written before this returns; otherwise it is written in the
	 * background.
	 */
	public void setStringForKey(String key, String value, boolean commit) {
		SharedPreferences.Editor editor = ServiceLocator.instance().getGlobalContext()
				.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value);
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
