package com.zf3.analytics;

import g3.b_2;

import services.ContextProvider;

import java.util.HashMap;
import java.util.Map;

public class FlurryAnalyticsConsumer {

	public static void initializeSdk() {
		new b_2.a_2()
		    .b(true)
		    .a(ContextProvider.getInstance().getContext(), "YOUR_FLURRY_API_KEY");
		
		b_2.i(false);
	}

	public void track(String eventName, HashMap<String, Object> params) {
		// An empty map logs the bare event name.
		if (params.isEmpty()) {
			b_2.d(eventName);
		} else {

			Map<String, String> paramsMap = new HashMap<String, String>();

			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Each value must be non-null, as it is converted with toString.
				paramsMap.put(entry.getKey(), entry.getValue().toString());
			}

			b_2.e(eventName, paramsMap);
		}
	}

	public void postPurchase(String itemId, double price, String currencyId) {
		b_2.g(itemId, itemId, 1, price, currencyId, "",
				null);
	}

	public void setUserId(String userId) {
		b_2.j(userId);
	}

}
