// Stand-in for the AppCenter SDK's entry point (a crash reporting service, not rebuilt).
package com.microsoft.appcenter;

import android.app.Application;
import android.util.Log;

import com.microsoft.appcenter.crashes.Crashes;

/** Starts the services it is given and keeps the user id. */
public class AppCenter {
	private static final String TAG = "AppCenter";
	private static int logLevel = Log.ASSERT;
	private static String appSecret;
	private static String userId;

	public static synchronized void setLogLevel(int level) {
		logLevel = level;
	}

	public static synchronized void start(Application application, String secret, Class<?>... services) {
		appSecret = secret;
		for (Class<?> service : services) {
			if (service == Crashes.class) {
				Crashes.start(application);
			}
			if (logLevel <= Log.INFO) {
				Log.i(TAG, "started " + service.getSimpleName());
			}
		}
	}

	public static synchronized boolean isConfigured() {
		return appSecret != null;
	}

	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized String getUserId() {
		return userId;
	}
}
