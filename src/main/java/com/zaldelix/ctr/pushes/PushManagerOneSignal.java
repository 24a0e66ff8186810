/*
 * Connects OneSignal push notifications to native code that runs on a GL surface. initialize
 * starts the SDK with an opened-notification handler and no in-focus display, and the tag and
 * subscription calls pass straight to OneSignal. When a notification is opened, the handler builds
 * an event that calls the native onNotificationReceived. If glInitialisedCallback has already run,
 * the event is posted to the view at once. Otherwise it waits in a synchronized list that the
 * callback drains in arrival order, so the callback must be called once GL is ready for queued
 * opens to be delivered.
 */
package com.zaldelix.ctr.pushes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;

import com.onesignal.OneSignal;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.zaldelix.ctr.L;
import com.zf.ZPreferences;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PushManagerOneSignal implements PushManagerInterface {
	
	/**
	 * Holds wrappers for opens that arrive before GL is ready. It is also the lock for glInited,
	 * which is read and set only inside blocks synchronized on this list.
	 */
	final private List<Runnable> deferredNotifications = Collections.synchronizedList(new LinkedList<Runnable>());
	private boolean glInited = false;
	private final GLSurfaceView m_view;

	public PushManagerOneSignal(GLSurfaceView view) {
		m_view = view;
	}

    @Override
    public void initialize(final Context appContext, Activity activity, SharedPreferences preferences, GLSurfaceView view) {
        L.d("PushManager","Initialize One signal manager");
        OneSignal.startInit(appContext)
                .setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .b(true).init();
    }

    @Override
	public void setTag(String key, String value) {
        OneSignal.sendTag(key,value);
	}

	@Override
	public void setTags(String jsonTags) {
        OneSignal.sendTags(jsonTags);
	}

	@Override
	public void enableNotifications(boolean enabled) {
        OneSignal.setSubscription(enabled);
	}

	@Override
	public void glInitialisedCallback() {
		// Set before draining so notifications opened from now on are queued directly instead of
		// being added here. The list's lock keeps an opened notification from being added after
		// the drain.
		synchronized (deferredNotifications) {
			glInited = true;
			// Runs each head entry and then removes it, so entries leave in the order they were
			// added. Each run only posts its event to the GL thread and does not call native code
			// here.
			while (deferredNotifications.size() > 0) {
				deferredNotifications.get(0).run();
				deferredNotifications.remove(0);
			}
		}
	}

    /**
     * Handles opened notifications and forwards them to native code on the GL thread
     */
    private class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        private static final String prefLastLaunchedPushId = "LAST_LAUNCHED_PUSH_ID";
        private static final String prefLastLaunchedPushType = "LAST_LAUNCHED_PUSH_TYPE";

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            L.d("PushManager","OneSignal notification was opened");
            final OSNotification notification = result.notification;
            final JSONObject data = notification.payload.additionalData;
            final String pushId = (notification.payload.notificationID);
            // Only opens made while the app was not in focus overwrite the stored last push type
            // and id; in-focus opens leave the earlier values.
            if (!notification.isAppInFocus) {
                // store info about the opened push
                ZPreferences.instance.setStringForKey(prefLastLaunchedPushType,"remote",true);
                ZPreferences.instance.setStringForKey(prefLastLaunchedPushId,pushId,true);
            }
            final Runnable event = new Runnable() {
                @Override
                public void run() {
                    // A missing additionalData payload is sent as an empty string, so native code
                    // never gets null here.
                    onNotificationReceived(data != null ? data.toString() : "", notification.isAppInFocus);
                }
            };

            synchronized (deferredNotifications) {
                if (glInited) {
                    // queueEvent hands the event to the GL render thread, where the native call
                    // runs.
                    m_view.queueEvent(event);
                } else {
                    deferredNotifications.add(new Runnable() {
                        @Override
                        public void run() {
                            m_view.queueEvent(event);
                        }
                    });
                }
            }
        }
    }

	/**
	 * native handler for opened notifications
	 * @param json notification data, or empty string if none
	 * @param isAppInForeground flag from the opened notification
	 */
	private native void onNotificationReceived (final String json, final boolean isAppInForeground);
}
