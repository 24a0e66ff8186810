// Stand-in for OneSignal's notification: whether the app was in focus when it came, and its payload.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
	public final boolean isAppInFocus;
	public final Payload payload;

	public OSNotification(boolean appInFocus, String id, JSONObject data) {
		isAppInFocus = appInFocus;
		payload = new Payload(id, data);
	}

	/** The notification's id and its additional data. */
	public static class Payload {
		public final String notificationID;
		public final JSONObject additionalData;

		Payload(String id, JSONObject data) {
			notificationID = id;
			additionalData = data;
		}
	}
}
