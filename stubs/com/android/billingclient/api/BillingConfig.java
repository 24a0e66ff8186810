// Stand-in for the Google Play Billing library's billing config: the store's country code.
package com.android.billingclient.api;

public class BillingConfig {
	private final String countryCode;

	BillingConfig(String countryCode) {
		this.countryCode = countryCode;
	}

	public String a() {
		return countryCode;
	}
}
