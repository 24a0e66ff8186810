package com.zf.gpg.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.zf.utils.ZLog;

/**
 * Keeps an activity's Play Games API client: builds it for the requested clients, connects it on
 * each start, asks the player to sign in when the game begins a sign-in, and tells its listener
 * how each sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/** The client bits: GAMES 1, SNAPSHOT 8 (saved games, used with GAMES: 9). */
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_SNAPSHOT = 0x08;
	/** Request code of the sign-in screen, answered through onActivityResult. */
	public static final int RC_RESOLVE = 9001;
	private static final String TAG = "GameHelper";

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private Activity activity;
	private final int requestedClients;
	private GoogleApiClient apiClient;
	private GameHelperListener listener;
	private boolean debugLog;
	private int maxAutoSignInAttempts = 3;
	private int autoSignInAttempts;
	/** Cleared by a sign-out, set again by the next sign-in the game begins. */
	private boolean connectOnStart = true;
	private boolean connecting;
	private boolean userInitiatedSignIn;
	private boolean expectingResolution;

	public GameHelper(Activity activity, int requestedClients) {
		this.activity = activity;
		this.requestedClients = requestedClients;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	/** How often a start may show the sign-in screen by itself. */
	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	/** Builds the API client; fails when no client is requested. */
	public void setup(GameHelperListener listener) {
		this.listener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
		if ((requestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API);
		}
		if ((requestedClients & CLIENT_SNAPSHOT) != 0) {
			builder.addApi(Drive.API);
		}
		apiClient = builder.build();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public boolean isSignedIn() {
		return apiClient != null && apiClient.isConnected();
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void onStart(Activity activity) {
		this.activity = activity;
		if (connectOnStart && !connecting && !apiClient.isConnected()) {
			connect();
		}
	}

	public void onStop() {
		if (apiClient.isConnected()) {
			debugLog("Disconnecting on stop.");
			apiClient.disconnect();
		}
	}

	public void beginUserInitiatedSignIn() {
		if (apiClient.isConnected()) {
			listener.onSignInSucceeded();
			return;
		}
		connectOnStart = true;
		userInitiatedSignIn = true;
		connect();
	}

	public void signOut() {
		connectOnStart = false;
		if (apiClient.isConnected()) {
			apiClient.disconnect();
		}
	}

	/** Takes the sign-in screen's answer: the player signed in, or not. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_RESOLVE || !expectingResolution) {
			return;
		}
		expectingResolution = false;
		if (resultCode == Activity.RESULT_OK) {
			connect();
		} else {
			debugLog("Sign-in screen answered " + resultCode + ".");
			giveUp();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("Connected.");
		connecting = false;
		userInitiatedSignIn = false;
		listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("Connection failed: " + result);
		if (userInitiatedSignIn || autoSignInAttempts < maxAutoSignInAttempts) {
			if (!userInitiatedSignIn) {
				autoSignInAttempts++;
			}
			expectingResolution = true;
			result.startResolutionForResult(activity, RC_RESOLVE);
		} else {
			giveUp();
		}
	}

	private void connect() {
		connecting = true;
		apiClient.connect();
	}

	private void giveUp() {
		connecting = false;
		userInitiatedSignIn = false;
		listener.onSignInFailed();
	}

	private void debugLog(String message) {
		if (debugLog) {
			ZLog.d(TAG, message);
		}
	}
}
