// Stand-in for the OneSignal push SDK's entry class (no registry serves it as a jar): keeps the tags and the enabled state, and hands an opened notification to the handler.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ai {
	public static final Map<String, String> tags = new HashMap<String, String>();
	public static boolean enabled = true;
	private static f openedHandler;

	/** Told of each notification the user opens. */
	public interface f {
		void notificationOpened(x result);
	}

	/** How a notification that arrives while the app is in focus is shown. */
	public enum h {
		None
	}

	public static class Builder {
		private f handler;

		public Builder a(f handler) {
			this.handler = handler;
			return this;
		}

		public Builder a(h display) {
			return this;
		}

		public Builder b(boolean unsubscribeWhenDisabled) {
			return this;
		}

		/** Starts the SDK: from now on opened notifications go to the handler. */
		public void a() {
			openedHandler = handler;
		}
	}

	public static Builder a(Context context) {
		return new Builder();
	}

	public static void a(String key, String value) {
		tags.put(key, value);
	}

	/** Sets every tag of a JSON object; text that is no JSON object is logged and ignored. */
	public static void b(String json) {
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

	public static void e(boolean enabled) {
		ai.enabled = enabled;
	}

	/** The user opened a notification: the host hands it to the started SDK's handler. */
	public static void opened(x result) {
		if (openedHandler != null) {
			openedHandler.notificationOpened(result);
		}
	}
}
