// Stand-in for Google Play services' ConnectionResult (sign-in service, not rebuilt): a failed connection and the sign-in screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;
	private final int errorCode;
	private final GoogleApiClient client;

	public ConnectionResult(int errorCode, GoogleApiClient client) {
		this.errorCode = errorCode;
		this.client = client;
	}

	public void startResolutionForResult(Activity activity, int requestCode) {
		client.askPlayer(activity, requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + "}";
	}
}
