// Stand-in for OneSignal's notification: whether the app was in focus when it came, and its payload.
package com.onesignal;

import org.json.JSONObject;

public class u {
	public final boolean a;
	public final Payload d;

	public u(boolean appInFocus, String id, JSONObject data) {
		a = appInFocus;
		d = new Payload(id, data);
	}

	/** The notification's id and its additional data. */
	public static class Payload {
		public final String a;
		public final JSONObject d;

		Payload(String id, JSONObject data) {
			a = id;
			d = data;
		}
	}
}
