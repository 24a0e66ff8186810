// Stand-in for the Google Play Billing library's purchase, read from its JSON and signature.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;
	private final ArrayList<String> skus = new ArrayList<>();

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		json = new JSONObject(originalJson);
		JSONArray ids = json.getJSONArray("productIds");
		for (int i = 0; i < ids.length(); i++) {
			skus.add(ids.getString(i));
		}
	}

	/** The order id, absent for some purchases. */
	public String a() {
		return json.optString("orderId", null);
	}

	public String b() {
		return originalJson;
	}

	/** The state: 0 unspecified, 1 purchased, 2 pending. */
	public int c() {
		return json.optInt("purchaseState");
	}

	public String d() {
		return json.optString("purchaseToken");
	}

	public int e() {
		return json.optInt("quantity", 1);
	}

	public String f() {
		return signature;
	}

	public ArrayList<String> g() {
		return skus;
	}

	public boolean h() {
		return json.optBoolean("acknowledged");
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
