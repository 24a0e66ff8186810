/*
 * An event with one final flag telling whether a Play Games sign-in ended signed in.
 */
package com.zf3.googleplayservices.events;

public class PlayGamesSignInCompleted {
	public final boolean success;

	public PlayGamesSignInCompleted(boolean success) {
		this.success = success;
	}
}
