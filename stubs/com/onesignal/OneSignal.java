// Stand-in for the OneSignal push SDK's entry class (no registry serves it as a jar): keeps the tags and the enabled state, and hands an opened notification to the handler.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OneSignal {
	public static final Map<String, String> tags = new HashMap<String, String>();
	public static boolean enabled = true;
	private static NotificationOpenedHandler openedHandler;

	/** Told of each notification the user opens. */
	public interface NotificationOpenedHandler {
		void notificationOpened(OSNotificationOpenResult result);
	}

	/** How a notification that arrives while the app is in focus is shown. */
	public enum OSInFocusDisplayOption {
		None
	}

	public static class Builder {
		private NotificationOpenedHandler handler;

		public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
			this.handler = handler;
			return this;
		}

		public Builder inFocusDisplaying(OSInFocusDisplayOption display) {
			return this;
		}

		public Builder b(boolean unsubscribeWhenDisabled) {
			return this;
		}

		/** Starts the SDK: from now on opened notifications go to the handler. */
		public void init() {
			openedHandler = handler;
		}
	}

	public static Builder startInit(Context context) {
		return new Builder();
	}

	public static void sendTag(String key, String value) {
		tags.put(key, value);
	}

	/** Sets every tag of a JSON object; text that is no JSON object is logged and ignored. */
	public static void sendTags(String json) {
		try {
			JSONObject object = new JSONObject(json);
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				tags.put(key, object.getString(key));
			}
		} catch (JSONException e) {
			Log.w("OneSignal", "Tags are no JSON object: " + json, e);
		}
	}

	public static void setSubscription(boolean enabled) {
		OneSignal.enabled = enabled;
	}

	/** The user opened a notification: the host hands it to the started SDK's handler. */
	public static void opened(OSNotificationOpenResult result) {
		if (openedHandler != null) {
			openedHandler.notificationOpened(result);
		}
	}
}
