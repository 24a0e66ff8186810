// Stand-in for Flurry's agent: keeps and logs the key, events, payments and user id it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {
	public static final List<String> given = Collections.synchronizedList(new ArrayList<String>());
	private static volatile String userId;

	/** Its builder. */
	public static class Builder {
		private boolean option;

		public Builder b(boolean enabled) {
			option = enabled;
			return this;
		}

		/** Starts the agent with its key. */
		public void build(Context context, String apiKey) {
			keep("start " + apiKey + " option " + option + " context " + (context != null));
		}
	}

	public static void i(boolean enabled) {
		keep("setting " + enabled);
	}

	/** Logs an event. */
	public static void logEvent(String eventName) {
		keep("event " + eventName + " user " + userId);
	}

	/** Logs an event with its parameters. */
	public static void logEvent(String eventName, Map<String, String> parameters) {
		keep("event " + eventName + " " + new TreeMap<String, String>(parameters) + " user " + userId);
	}

	/** Logs a payment. */
	public static void logPayment(String productName, String productId, int quantity, double price, String currency,
			String transactionId, Map<String, String> parameters) {
		keep("payment " + productName + " " + productId + " " + quantity + " " + price + " " + currency + " "
				+ transactionId + " user " + userId);
	}

	/** Sets the user id. */
	public static void setUserId(String id) {
		userId = id;
		keep("user " + id);
	}

	private static void keep(String line) {
		given.add(line);
		Log.i("Flurry", line);
	}
}
