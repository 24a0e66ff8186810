// Stand-in for the Adjust SDK's event.
package com.adjust.sdk;

import java.util.Map;
import java.util.TreeMap;

public class AdjustEvent {
	final String token;
	final Map<String, String> callbackParameters = new TreeMap<String, String>();
	Double revenue;
	String currency;
	String orderId;

	public AdjustEvent(String eventToken) {
		token = eventToken;
	}

	/**
	 * Takes any pair; Adjust's event drops null or empty ones.
	 */
	public void addCallbackParameter(String key, String value) {
		callbackParameters.put(key, value);
	}

	public void setRevenue(double revenue, String currency) {
		this.revenue = revenue;
		this.currency = currency;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
