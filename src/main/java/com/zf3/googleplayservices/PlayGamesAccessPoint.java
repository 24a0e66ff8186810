/*
 * Owns a single GameHelper for Play Games and drives it from activity lifecycle events delivered
 * over EventBus. The first activity start creates the helper lazily, with API client flags read by
 * reflection from a build-config list, and each start or stop event is forwarded to it. Sign-in
 * and sign-out are queued on the UI thread and announced on EventBus. The helper's results are
 * reposted as PlayGamesSignInCompleted for other listeners. One lock guards gameHelper across
 * lifecycle handlers, UI tasks and queries, and the private constructor makes init the only way to
 * register the service.
 */
package com.zf3.googleplayservices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.zf.gpg.support.GameHelper;
import com.zf.zbuild.ZBuildConfig;
import com.zf3.core.ZLog;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;
import com.zf3.googleplayservices.events.PlayGamesSignOutRequested;

import services.ContextProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Field;
import java.util.List;

import signin.SignInRequested;

/**
 * Provides access to the Play Games API. It is registered as a service on
 * ContextProvider, so it can be accessed from anywhere.
 */
public class PlayGamesAccessPoint implements GameHelper.GameHelperListener {
    /**
     * Guards gameHelper, which is created on a lifecycle event but read from UI-thread tasks and
     * arbitrary callers.
     */
    private final Object lock = new Object();
    private GameHelper gameHelper;

    /**
     * Builds a bitmask that stays 0 when the field is missing, inaccessible or null. GAMES ORs in
     * CLIENT_GAMES and SNAPSHOT assigns SNAPSHOT|GAMES, so both ["GAMES","SNAPSHOT"] and
     * ["SNAPSHOT","GAMES"] give SNAPSHOT|GAMES. Unknown entries are ignored.
     */
    private static int resolveApiClients() {
        int clientCode = 0; // No clients.

        // Find ZBuildConfig.GooglePlayGamesApiClient
        try {
            // getField finds only public fields, and get(null) reads the static value.
            Field field = ZBuildConfig.class.getField("GooglePlayGamesApiClient");
            // A value of another type throws ClassCastException here, which the catch in
            // onActivityStart turns into a null helper.
            List<String> apiClients = (List<String>)field.get(null);
            if (apiClients == null) {
                ZLog.error("PlayGamesAccess", "Couldn't resolve API clients: ZBuildConfig.GooglePlayGamesApiClient property was found but is null.");
                return clientCode;
            }
            for (String client : apiClients) {
                if (client.equals("GAMES")) {
                    clientCode |= GameHelper.CLIENT_GAMES;
                }
                else if (client.equals("SNAPSHOT")) {
                    // Snapshots also imply the games client (bit 1)
                    clientCode = GameHelper.CLIENT_SNAPSHOT | GameHelper.CLIENT_GAMES;
                }
            }
        } catch (NoSuchFieldException e) {
            ZLog.error("PlayGamesAccess", "Couldn't resolve API clients: ZBuildConfig.GooglePlayGamesApiClient" +
                    "property was not found. Did you forget to specify it in your zbuild.yml?");
        } catch (IllegalAccessException e) {
            ZLog.error("PlayGamesAccess", "Couldn't resolve API clients: couldn't access " +
                    "ZBuildConfig.GooglePlayGamesApiClient property.");
        }

        return clientCode;
    }

    private PlayGamesAccessPoint() {
        EventBus.getDefault().register(this);
    }

    public static void init() {
        ContextProvider.getInstance().register(new PlayGamesAccessPoint());
    }

    @Subscribe
    public void onActivityStart(GameActivityOnStartCalled event) {
        synchronized (lock) {
            // Creation is attempted only while the helper is null, so a failed attempt is retried
            // on the next start.
            if (this.gameHelper == null) {
                try {
                    this.gameHelper = new GameHelper(ContextProvider.getInstance().getActivity(),
                            PlayGamesAccessPoint.resolveApiClients());
                    this.gameHelper.enableDebugLog(true);
                    this.gameHelper.setup(this);

                    this.gameHelper.setMaxAutoSignInAttempts(0);
                } catch (Exception ex) {
                    ZLog.error("PlayGamesAccess", "Couldn't create API client: ", ex);
                    this.gameHelper = null;
                }
            }
            if (this.gameHelper != null) {
                // Runs on every start event, including the one that just created the helper.
                this.gameHelper.onStart(ContextProvider.getInstance().getActivity());
            }
        }
    }

    @Override
    public void onSignInFailed() {
        ZLog.verbose("PlayGamesAccess", "Sign-in failed.");
        // Posting the result lets listeners such as the accessor react without holding a reference
        // to this service.
        EventBus.getDefault().post(new PlayGamesSignInCompleted(false));
    }

    @Override
    public void onSignInSucceeded() {
        ZLog.verbose("PlayGamesAccess", "Sign-in succeeded.");
        EventBus.getDefault().post(new PlayGamesSignInCompleted(true));
    }

    @Subscribe
    public void onActivityStop(GameActivityOnStopCalled event) {
        synchronized (lock) {
            if (this.gameHelper != null) {
                this.gameHelper.onStop();
            }
        }
    }

    // Stop listening once the activity is destroyed
    @Subscribe
    public void onApplicationWillTerminate(GameActivityOnDestroyCalled event) {
        // After this no lifecycle or result events arrive, although gameHelper is kept.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns before sign-in begins, because the work is queued on the UI thread; it does nothing
     * when there is no helper or a connection is already in progress.
     */
    public void signIn() {
        Runnable signInTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        if (gameHelper != null && !gameHelper.isConnecting()) {
                            EventBus.getDefault().post(new SignInRequested());
                            gameHelper.beginUserInitiatedSignIn();
                        }
                    } catch (Exception ex) {
                        ZLog.debug("PlayGamesAccess", "Couldn't sign in: ", ex);
                    }
                }
            }
        };

        ContextProvider.getInstance().getActivity().runOnUiThread(signInTask);
    }

    /**
     * Also queued on the UI thread. PlayGamesSignOutRequested is posted before signOut runs, but
     * only when a helper exists.
     */
    public void signOut() {
        Runnable signOutTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        if (gameHelper != null) {
                            EventBus.getDefault().post(new PlayGamesSignOutRequested());
                            gameHelper.signOut();
                        }
                    } catch (Exception ex) {
                        ZLog.debug("PlayGamesAccess", "Couldn't sign out: ", ex);
                    }
                }
            }
        };

        ContextProvider.getInstance().getActivity().runOnUiThread(signOutTask);
    }

    public boolean signedIn() {
        synchronized (lock) {
            return this.gameHelper != null && this.gameHelper.isSignedIn();
        }
    }

    @Subscribe
    public void onActivityResult(ActivityResultReceived event) {
        synchronized (lock) {
            if (this.gameHelper != null) {
                this.gameHelper.onActivityResult(event.requestCode, event.resultCode, event.data);
            }
        }
    }

    /**
     * Returns an empty string when not connected or on any exception; the lock is held only inside
     * getApiClient, not during the player lookup.
     */
    public String playerId() {
        try {
            GoogleApiClient apiClient = this.getApiClient();
            if (apiClient != null && apiClient.isConnected()) {
                return Games.Players.getCurrentPlayerId(apiClient);
            }
            else {
                ZLog.debug("PlayGamesAccess", "GoogleApiClient not connected.");
            }
        } catch (Exception ex) {
            ZLog.debug("PlayGamesAccess", "Couldn't get player id: ", ex);
        }
        return "";
    }

    /**
     * Null before the first activity start or after a failed creation.
     */
    public GoogleApiClient getApiClient() {
        synchronized (lock) {
            return this.gameHelper != null ? this.gameHelper.getApiClient() : null;
        }
    }
}
