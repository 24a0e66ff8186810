// Stand-in for the Google Play Billing library's result: a response code and a debug message.
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;
	private final String debugMessage;

	private BillingResult(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int b() {
		return responseCode;
	}

	public String a() {
		return debugMessage;
	}

	public static Builder c() {
		return new Builder();
	}

	public static class Builder {
		private int responseCode;
		private String debugMessage = "";

		public Builder c(int responseCode) {
			this.responseCode = responseCode;
			return this;
		}

		public Builder b(String debugMessage) {
			this.debugMessage = debugMessage;
			return this;
		}

		public BillingResult a() {
			return new BillingResult(responseCode, debugMessage);
		}
	}
}
