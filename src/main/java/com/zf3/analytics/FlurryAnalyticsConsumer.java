/*
 * Sends game analytics to Flurry. initializeSdk sets up the agent with the shared context, and the
 * instance methods map events, purchases and the user id onto FlurryAgent static calls.
 */
package com.zf3.analytics;

import com.flurry.android.FlurryAgent;

import services.ContextProvider;

import java.util.HashMap;
import java.util.Map;

public class FlurryAnalyticsConsumer {

	public static void initializeSdk() {
		new FlurryAgent.Builder()
		    .b(true)
		    .build(ContextProvider.getInstance().getContext(), "YOUR_FLURRY_API_KEY");
		
		FlurryAgent.i(false);
	}

	public void track(String eventName, HashMap<String, Object> params) {
		// An empty map logs the bare event name; a null map throws NullPointerException.
		if (params.isEmpty()) {
			FlurryAgent.logEvent(eventName);
		} else {

			Map<String, String> paramsMap = new HashMap<String, String>();

			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Values are converted with toString, so 3 becomes "3"; a null value throws.
				paramsMap.put(entry.getKey(), entry.getValue().toString());
			}

			FlurryAgent.logEvent(eventName, paramsMap);
		}
	}

	public void postPurchase(String itemId, double price, String currencyId) {
		// itemId fills both of the first two arguments, and the count is fixed at 1.
		FlurryAgent.logPayment(itemId, itemId, 1, price, currencyId, "",
				null);
	}

	public void setUserId(String userId) {
		FlurryAgent.setUserId(userId);
	}

}
