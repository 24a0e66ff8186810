/*
 * Connects Facebook SDK login, profile and Graph API calls to native code that is identified by
 * nativeHandle. The constructor wires a profile tracker and a login callback. It reports a token
 * that already exists as a restored login, then subscribes to EventBus so activity results reach
 * the CallbackManager that delivers login outcomes. Requests for the current user, one user or a
 * batch run asynchronously, and their JSON is parsed into UserData trees handed to native methods.
 * cleanup unregisters, stops tracking and zeroes the handle, so later callbacks pass 0.
 */
package com.zf3.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zf3.core.events.ActivityResultReceived;

import services.ContextProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {
    /**
     * volatile so SDK callback threads see the zero written by cleanup; every native callback
     * reads the current value.
     */
    private volatile long nativeHandle;
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;

    /**
     * Recursive: each friend entry becomes its own UserData with its own friends list. Missing id
     * or name become empty strings, and missing friends leaves an empty list.
     */
    class UserData {
        String id;
        String name;
        boolean hasPicture;
        List<UserData> friends;

        UserData(JSONObject object) {
            this.id = object.optString("id");
            this.name = object.optString("name");
            this.friends = new ArrayList<>();

            final JSONObject picture = object.optJSONObject("picture");
            if (picture != null) {
                JSONObject data = picture.optJSONObject("data");
                if (data != null) {
                    // A silhouette means no real picture. With is_silhouette true this gives
                    // false, and with data present but the key absent it gives true; a missing
                    // picture or data object leaves the default false.
                    this.hasPicture = !data.optBoolean("is_silhouette", false);
                }
            }

            // Parse friends data
            JSONObject friendsObject = object.optJSONObject("friends");
            if (friendsObject != null) {
                JSONArray friendsData = friendsObject.optJSONArray("data");
                if (friendsData != null) {
                    // Array entries that are not JSON objects are skipped, so friends may be
                    // shorter than the array.
                    for (int i = 0; i < friendsData.length(); i++) {
                        JSONObject friendObject = friendsData.optJSONObject(i);
                        if (friendObject != null) {
                            this.friends.add(new UserData(friendObject));
                        }
                    }
                }
            }
        }
    }

    public FacebookManager(final long nativeHandle) {
        this.nativeHandle = nativeHandle;

        // Setup everything
        this.callbackManager = CallbackManager.Factory.create();
        this.profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // A null current profile, as after a logout, is not reported to native code.
                if (currentProfile != null) {
                    onProfileLoaded(FacebookManager.this.nativeHandle, currentProfile.getId(), currentProfile.getName());
                }
            }
        };
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLogin(false, loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                onLogInCanceled(FacebookManager.this.nativeHandle);
            }

            @Override
            public void onError(FacebookException exception) {
                String failureExplanation = exception.getMessage();
                // Keeps the reason passed to native code non-null.
                if (failureExplanation == null) {
                    failureExplanation = "Unknown exception.";
                }
                onLogInFailed(FacebookManager.this.nativeHandle, failureExplanation);
            }
        });

        // Report login if already logged in
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An existing session is reported with restored set to true before EventBus registration,
        // so no activity result is needed for it.
        if (token != null) {
            handleLogin(true, token);
        }

        // Register for events
        EventBus.getDefault().register(this);
    }

    public void cleanup() {
        EventBus.getDefault().unregister(this);

        this.profileTracker.stopTracking();
        // Requests still in flight complete afterwards and call native methods with handle 0.
        this.nativeHandle = 0;
    }

    @Subscribe
    public void onActivityResult(ActivityResultReceived event) {
        this.callbackManager.onActivityResult(event.requestCode, event.resultCode, event.data);
    }

    /**
     * Reports granted and declined permissions, then the cached profile if there is one; if there
     * is none, the profile tracker reports it when it arrives.
     */
    private void handleLogin(boolean restored, AccessToken token) {
        Set<String> performedPermissions = token.getPermissions();
        Set<String> declinedPermissions = token.getDeclinedPermissions();

        // Set values and invoke callback
        String[] hasPerms = performedPermissions.toArray(new String[performedPermissions.size()]);
        String[] hadPerms = declinedPermissions.toArray(new String[declinedPermissions.size()]);
        // hasPerms becomes performedPermissions and hadPerms becomes declinedPermissions on the
        // native side.
        onLoggedIn(this.nativeHandle, restored, token.getUserId(), hasPerms, hadPerms);

        // Fetch the profile
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            onProfileLoaded(this.nativeHandle, profile.getId(), profile.getName());
        }
    }

    //-------------------------------------
    // User profile requests

    public void requestUserData(String userId) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            // Fails synchronously without a session, so native code gets the failure before this
            // method returns.
            userDataRequestFailed(this.nativeHandle, "You should login before making any requests.");
            return;
        }

        GraphRequest request = this.createUserDataRequest(userId);
        request.executeAsync();
    }

    /**
     * Each id gets its own request and callback, so native code receives one update or failure per
     * id; an empty array builds an empty batch.
     */
    public void batchRequestUsersData(String[] userIds) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            userDataRequestFailed(this.nativeHandle, "You should login before making any requests.");
            return;
        }

        GraphRequestBatch batchRequest = new GraphRequestBatch();
        for (String id : userIds) {
            GraphRequest request = this.createUserDataRequest(id);
            batchRequest.add(request);
        }

        batchRequest.executeAsync();
    }

    /**
     * The id itself is the Graph path. Only id, name and picture are requested, so UserData built
     * from these responses always has an empty friends list.
     */
    private GraphRequest createUserDataRequest(String id) {
        AccessToken token = AccessToken.getCurrentAccessToken();

        // Request id, name and picture.
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");

        GraphRequest request = new GraphRequest(token, id, params, null,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // The error is checked first; a response with no error but no JSON body is
                        // also reported as a failure.
                        if (response.getError() != null) {
                            userDataRequestFailed(nativeHandle, response.getError().getErrorMessage());
                        }
                        else {
                            JSONObject object = response.getJSONObject();
                            if (object == null) {
                                userDataRequestFailed(nativeHandle, "Empty response received.");
                            }
                            else {
                                UserData userData = new UserData(object);
                                userDataUpdated(nativeHandle, userData);
                            }
                        }
                    }
                }
        );

        return request;
    }

    //-------------------------------------
    // User requests

    public void requestCurrentUserData() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            userDataRequestFailed(this.nativeHandle, "You should login before making any requests.");
            return;
        }

        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() != null) {
                            userDataRequestFailed(nativeHandle, response.getError().getErrorMessage());
                        } else {
                            UserData userData = new UserData(object);
                            selfDataUpdated(nativeHandle, userData);
                        }
                    }
                }
        );

        // Fields are set after the request is built but before executeAsync, which is when they
        // take effect.
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");
        request.setParameters(params);

        request.executeAsync();
    }

    //-------------------------------------
    // Login & permissions

    public void login(String[] permissions) {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.l(ContextProvider.getInstance().getActivity(),
                Arrays.asList(permissions));
    }

    public void logout() {
        LoginManager loginManager = LoginManager.getInstance();
        // No native callback is raised here; only the tracker reports profile changes.
        loginManager.logOut();
    }

    //-------------------------------------
    // Callbacks

    private native void selfDataUpdated(final long nativeHandle, UserData data);

    private native void userDataUpdated(final long nativeHandle, UserData data);

    private native void userDataRequestFailed(final long nativeHandle, String error);

    private native void onLoggedIn(final long nativeHandle, boolean restored, String userId, String[] performedPermissions, String[] declinedPermissions);

    private native void onProfileLoaded(final long nativeHandle, String userId, String name);

    private native void onLogInFailed(final long nativeHandle, String reason);

    private native void onLogInCanceled(final long nativeHandle);

    //-------------------------------------
    // Various settings

    public boolean isAutoLogAppEventsEnabled() {
        return FacebookSdk.getAutoLogAppEventsEnabled();
    }

    public void setAutoLogAppEventsEnabled(boolean enabled) {
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    public boolean isAdvertiserIDCollectionEnabled() {
        return FacebookSdk.getAdvertiserIDCollectionEnabled();
    }

    public void setAdvertiserIDCollectionEnabled(boolean enabled) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }

    /**
     * Always reports false; the setter below ignores its argument and also returns false.
     */
    public boolean isAdvertiserTrackingEnabled() {
        return false;
    }

    public boolean setAdvertiserTrackingEnabled(boolean enabled) {
        return false;
    }
}
