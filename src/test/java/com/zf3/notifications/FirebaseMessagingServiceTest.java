/*
 * Feeds intents to FirebaseMessagingService by building it with each intent and running one start
 * command. The main looper is then idled so that work posted there completes. The test instance
 * subscribes to TokenEvent on the default EventBus to collect tokens, and broadcasts and
 * notifications are read from Robolectric's shadows.
 */
package com.zf3.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import a9.TokenEvent;

import com.zaldelix.ctr.CtrApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {
	/**
	 * Filled by onToken only while the test is registered on the bus.
	 */
	private final List<String> tokens = new ArrayList<String>();

	@Subscribe
	public void onToken(TokenEvent event) {
		tokens.add(event.token);
	}

	private static void deliver(Intent intent) {
		// Flags 0 and start id 1; the idle that follows lets posted work run before the
		// assertions.
		Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void dataMessageEndsInANotificationWithItsTextAndNoDataPostsNothing() {
		CtrApp app = Robolectric.buildActivity(CtrApp.class).setup().get();
		deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "A gift is waiting"));
		// Same action, but with no message extra.
		deliver(new Intent("com.google.firebase.MESSAGING_EVENT"));

		// Across the two deliveries, exactly one broadcast and one notification are recorded, and
		// the notification shows the message text.
		assertEquals(1, shadowOf(app.getApplication()).getBroadcastIntents().size());
		List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("A gift is waiting", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void newTokenIsPostedOnTheEventBusAndBroadcast() {
		CtrApp app = Robolectric.buildActivity(CtrApp.class).setup().get();
		ComponentName listener = new ComponentName(app, "com.example.TokenListener");
		// A receiver registered for the token action lets the broadcast be addressed to it.
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(listener);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(listener,
				new IntentFilter("com.zf3.notifications.FIREBASE_TOKEN_RECEIVED"));
		EventBus.getDefault().register(this);
		try {
			deliver(new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_NEW_TOKEN)
					.putExtra("token", "t-42"));
		} finally {
			// Unregistered even if delivery throws, so the default bus does not keep this instance
			// for later tests.
			EventBus.getDefault().unregister(this);
		}

		assertEquals(List.of("t-42"), tokens);
		List<Intent> sent = shadowOf(app.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		// The broadcast names the registered receiver as its component and carries the token.
		assertEquals(listener, sent.get(0).getComponent());
		assertEquals("t-42", sent.get(0).getStringExtra("token"));
	}
}
