/*
 * Holds one globally shared, mutable game identifier string.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
	/**
	 * Static and non-final, so any code may reassign it.
	 */
	public static String gameId = "YOUR_GAME_ID";
}
