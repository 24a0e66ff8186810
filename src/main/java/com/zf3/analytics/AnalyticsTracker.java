package com.zf3.analytics;

import com.adjust.sdk.AdjustAttribution;

import java.util.HashMap;

/**
 * The analytics service in ContextProvider: the current consumer and the analytics user id.
 */
public class AnalyticsTracker {
	private AdjustAnalyticsConsumer consumer;
	private String userId;

	public synchronized AdjustAnalyticsConsumer getConsumer() {
		return consumer;
	}

	public synchronized void setConsumer(AdjustAnalyticsConsumer consumer) {
		this.consumer = consumer;
	}

	public synchronized String getUserId() {
		return userId;
	}

	public synchronized void setUserId(String userId) {
		this.userId = userId;
	}

	/** The attribution's values by name, the missing ones left out. */
	public static HashMap<String, String> toMap(AdjustAttribution attribution) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (attribution.trackerName != null) {
			map.put("trackerName", attribution.trackerName);
		}
		if (attribution.network != null) {
			map.put("network", attribution.network);
		}
		return map;
	}
}
