// Stand-in for Facebook app events: keeps and logs the events, purchases and user id it is given.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.TreeMap;

public class AppEventsLogger {
	public static final List<String> given = Collections.synchronizedList(new ArrayList<String>());
	private static volatile String userId;

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	/** Sets the user id. */
	public static void setUserID(String id) {
		userId = id;
		keep("user " + id);
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		keep("purchase " + amount.toPlainString() + " " + currency.getCurrencyCode() + " user " + userId);
	}

	public void logEvent(String eventName, Bundle parameters) {
		TreeMap<String, Object> values = new TreeMap<String, Object>();
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				values.put(key, parameters.get(key));
			}
		}
		keep("event " + eventName + " " + values + " user " + userId);
	}

	/**
	 * Events, purchases and the user id are only recorded and written to the log here, never sent
	 * to Facebook as the SDK does.
	 */
	private static void keep(String line) {
		given.add(line);
		Log.i("AppEvents", line);
	}
}
