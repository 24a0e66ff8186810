// Stand-in for the Facebook SDK's settings, kept in memory.
package com.facebook;

public class FacebookSdk {
	private static volatile boolean autoLogAppEvents = true;
	private static volatile boolean advertiserIdCollection = true;

	/** Whether app events are logged automatically. */
	public static boolean getAutoLogAppEventsEnabled() {
		return autoLogAppEvents;
	}

	public static void setAutoLogAppEventsEnabled(boolean enabled) {
		autoLogAppEvents = enabled;
	}

	/** Whether the advertiser id is collected. */
	public static boolean getAdvertiserIDCollectionEnabled() {
		return advertiserIdCollection;
	}

	public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
		advertiserIdCollection = enabled;
	}
}
