// Stand-in for the Adjust SDK: keeps and logs the events, ad revenue and global parameters it is given; the attribution of an install with no campaign.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Adjust {
	public static final List<String> given = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, String> globalCallbackParameters = new TreeMap<String, String>();
	/**
	 * A fixed organic attribution; Adjust reports what its servers assign to the install.
	 */
	private static final AdjustAttribution attribution = new AdjustAttribution("Organic", "Organic");

	public static void getAttribution(OnAttributionReadListener listener) {
		listener.onAttributionRead(attribution);
	}

	public static synchronized void addGlobalCallbackParameter(String key, String value) {
		globalCallbackParameters.put(key, value);
	}

	public static synchronized void trackEvent(AdjustEvent event) {
		Map<String, String> parameters = new TreeMap<String, String>(globalCallbackParameters);
		parameters.putAll(event.callbackParameters);
		keep("event " + event.token + " " + parameters + " revenue " + event.revenue + " " + event.currency
				+ " order " + event.orderId);
	}

	public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
		keep("ad revenue " + adRevenue.source + " " + adRevenue.revenue + " " + adRevenue.currency + " network "
				+ adRevenue.network + " unit " + adRevenue.unit + " placement " + adRevenue.placement);
	}

	private static void keep(String line) {
		given.add(line);
		Log.i("Adjust", line);
	}
}
