// Stand-in for the Google Play Billing library's parameters of a billing flow: the product to buy.
package com.android.billingclient.api;

public class BillingFlowParams {
	private final SkuDetails skuDetails;

	private BillingFlowParams(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		private SkuDetails skuDetails;

		public Builder b(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams a() {
			return new BillingFlowParams(skuDetails);
		}
	}
}
