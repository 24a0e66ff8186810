// Stand-in for the Facebook SDK's callback manager: hands an activity result to what is registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	public interface ResultCallback {
		void onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, ResultCallback> callbacks = new HashMap<Integer, ResultCallback>();

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public synchronized void registerCallback(int requestCode, ResultCallback callback) {
		callbacks.put(requestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultCallback callback;
		synchronized (this) {
			callback = callbacks.get(requestCode);
		}
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(resultCode, data);
		return true;
	}
}
