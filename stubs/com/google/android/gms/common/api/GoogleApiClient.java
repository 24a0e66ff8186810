// Stand-in for Google Play services' GoogleApiClient (sign-in service, not rebuilt): connects the local player once the sign-in screen has asked them.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
	private static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;
		private final Set<Api> apis = new HashSet<Api>();

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			if (apis.isEmpty()) {
				throw new IllegalStateException("must call addApi() to add at least one API");
			}
			return new GoogleApiClient(this);
		}
	}

	private final Builder config;
	private boolean playerAsked;
	private boolean connected;

	private GoogleApiClient(Builder config) {
		this.config = config;
	}

	/** Answers later on the main thread: connected once the player was asked, else sign-in required. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connected = playerAsked;
				if (connected) {
					config.callbacks.onConnected(null);
				} else {
					config.failedListener.onConnectionFailed(
							new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, GoogleApiClient.this));
				}
			}
		});
	}

	/** The sign-in screen: shown for a result, it signs the local player in. */
	public void askPlayer(Activity activity, int requestCode) {
		playerAsked = true;
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean hasConnectedApi(Api api) {
		return connected && config.apis.contains(api);
	}
}
