// Stand-in for Firebase Cloud Messaging's service base (an AAR no registry serves as a jar): turns the intents it is started with into tokens and messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	/** A start intent with this action carries a new token in its "token" extra. */
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
				onNewToken(intent.getStringExtra("token"));
			} else {
				onMessageReceived(new RemoteMessage(intent.getExtras()));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}
}
