// Stand-in for the Facebook SDK's settings, kept in memory.
package com.facebook;

public class FacebookSdk {
	private static volatile boolean autoLogAppEvents = true;
	private static volatile boolean advertiserIdCollection = true;

	/** Whether app events are logged automatically. */
	public static boolean p() {
		return autoLogAppEvents;
	}

	public static void W(boolean enabled) {
		autoLogAppEvents = enabled;
	}

	/** Whether the advertiser id is collected. */
	public static boolean k() {
		return advertiserIdCollection;
	}

	public static void V(boolean enabled) {
		advertiserIdCollection = enabled;
	}
}
