// Stand-in for Amplitude's client: keeps and logs the key, events, user properties, revenue and user id it is given; a device id and a session from its start.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AmplitudeClient {
	public final List<String> given = Collections.synchronizedList(new ArrayList<String>());
	private final String name;
	private volatile String deviceId;
	private volatile long sessionId = -1;
	private volatile String userId;
	private volatile JSONObject userProperties;

	AmplitudeClient(String name) {
		this.name = name;
	}

	/** Starts the client with its key, and a session. */
	public AmplitudeClient initialize(Context context, String apiKey) {
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
		}
		sessionId = System.currentTimeMillis();
		keep("start " + apiKey + " session " + sessionId);
		return this;
	}

	/** Tracks the application in the foreground. */
	public AmplitudeClient enableForegroundTracking(Application application) {
		keep("foreground tracking");
		return this;
	}

	/** Tracks session events. */
	public void trackSessionEvents(boolean enabled) {
		keep("session events " + enabled);
	}

	/** The device id. */
	public String getDeviceId() {
		return deviceId;
	}

	/** The session id, -1 before a session. */
	public long getSessionId() {
		return sessionId;
	}

	/** Sets the user id. */
	public void setUserId(String id) {
		userId = id;
		keep("user " + id);
	}

	/** Sets the user properties. */
	public void setUserProperties(JSONObject properties) {
		userProperties = properties;
	}

	/** Logs an event. */
	public void logEvent(String eventType) {
		logEvent(eventType, null);
	}

	/** Logs an event with its properties. */
	public void logEvent(String eventType, JSONObject properties) {
		keep("event " + eventType + " " + properties + " user " + userId + " " + userProperties);
	}

	/** Logs revenue. */
	public void logRevenueV2(Revenue revenue) {
		keep("revenue " + revenue.productId + " " + revenue.price + " user " + userId);
	}

	private void keep(String line) {
		given.add(line);
		Log.i("Amplitude", name + ": " + line);
	}
}
