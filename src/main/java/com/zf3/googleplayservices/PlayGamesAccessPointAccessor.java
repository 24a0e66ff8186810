/*
 * Exposes the PlayGamesAccessPoint service to native code. Each command or query looks the service
 * up through ContextProvider on every call, so PlayGamesAccessPoint.init must have registered it
 * first. Sign-in results arriving on EventBus are forwarded to native code with the stored handle,
 * and cleanup unregisters and zeroes that handle.
 */
package com.zf3.googleplayservices;

import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;

import services.ContextProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Accesses the PlayGamesAccessPoint and makes the information available via
 * JNI.
 */
public class PlayGamesAccessPointAccessor {
    protected long nativeHandle;

    public PlayGamesAccessPointAccessor(long nativeHandle) {
        this.nativeHandle = nativeHandle;

        EventBus.getDefault().register(this);
    }

    /**
     * After unregistering, no further sign-in results reach native code.
     */
    public final synchronized void cleanup() {
        EventBus.getDefault().unregister(this);

        this.nativeHandle = 0;
    }

    @Subscribe
    public final void onSignInCompleted(PlayGamesSignInCompleted event) {
        // Both successes and failures are forwarded, each with the handle current at that moment.
        this.onSignInCompleted(this.nativeHandle, event.success);
    }

    public final void signIn() {
        ContextProvider contextProvider = ContextProvider.getInstance();
        PlayGamesAccessPoint accessPoint = contextProvider.getService(PlayGamesAccessPoint.class);
        accessPoint.signIn();
    }

    public final boolean signedIn() {
        ContextProvider contextProvider = ContextProvider.getInstance();
        PlayGamesAccessPoint accessPoint = contextProvider.getService(PlayGamesAccessPoint.class);
        return accessPoint.signedIn();
    }

    public final void signOut() {
        ContextProvider contextProvider = ContextProvider.getInstance();
        PlayGamesAccessPoint accessPoint = contextProvider.getService(PlayGamesAccessPoint.class);
        accessPoint.signOut();
    }

    public final String playerId() {
        ContextProvider contextProvider = ContextProvider.getInstance();
        PlayGamesAccessPoint accessPoint = contextProvider.getService(PlayGamesAccessPoint.class);
        return accessPoint.playerId();
    }

    private native void onSignInCompleted(long nativeHandle, boolean signedIn);
}
