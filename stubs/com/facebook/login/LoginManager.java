// Stand-in for the Facebook SDK's login: asks a login screen for a result; OK signs a local user in with the permissions asked.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final String EXTRA_ERROR = "error";
	private static final int REQUEST_CODE = 0x7b0;
	private static final String LOCAL_USER_ID = "1";
	private static final String LOCAL_USER_NAME = "Local User";
	private static final LoginManager instance = new LoginManager();
	private volatile ArrayList<String> asked = new ArrayList<String>();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
				if (error != null) {
					callback.onError(new FacebookException(error));
				} else if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
				} else {
					// A success signs in a fixed local user with the permissions last asked,
					// unlike the SDK, which gets the token from Facebook.
					AccessToken token = new AccessToken(LOCAL_USER_ID, asked);
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
					Profile.setCurrentProfile(new Profile(LOCAL_USER_ID, LOCAL_USER_NAME));
				}
			}
		});
	}

	/** Logs in with read permissions. */
	public void l(Activity activity, Collection<String> permissions) {
		asked = new ArrayList<String>(permissions);
		activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", asked),
				REQUEST_CODE);
	}

	/** Logs out. */
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
