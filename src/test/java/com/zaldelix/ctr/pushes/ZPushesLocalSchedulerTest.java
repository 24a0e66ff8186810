/*
 * Tests local notifications. ZPushesLocalScheduler sets an RTC_WAKEUP alarm per notification id,
 * and firing it posts the notification, while ZPushes.sendNotification builds a notification from
 * a Bundle and posts it under the given id with a launch intent back to CtrApp. Scheduling the
 * same id again replaces the earlier alarm, and cancel removes one. The text is "payload" when
 * that is non-empty, else "message", and with neither nothing is posted. A "p" or "P" code longer
 * than five characters is copied to the launch intent's "p" extra, while a shorter one leaves it
 * empty.
 */
package com.zaldelix.ctr.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.zaldelix.ctr.CtrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ZPushesLocalSchedulerTest {
	private static ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	private static String text(int id) {
		return notifications().getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static Intent launch(int id) {
		return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
	}

	/**
	 * Consecutive pairs become string extras, so send(1, "message", "a") posts id 1 from a Bundle
	 * holding message=a. An odd number of arguments throws on the missing value.
	 */
	private static void send(int id, String... keysAndValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		ZPushes.sendNotification(RuntimeEnvironment.getApplication(), bundle, id);
	}

	@Test
	public void scheduledAlarmPostsTheNotificationAndCancelRemovesIt() {
		CtrApp app = Robolectric.buildActivity(CtrApp.class).setup().get();
		ZPushesLocalScheduler scheduler = new ZPushesLocalScheduler(app);
		// Id 7 is scheduled twice, so the second text and delay replace the first; id 8 is
		// cancelled, leaving one alarm.
		scheduler.schedule(7, "Old text", 60, true);
		scheduler.schedule(7, "A gift is waiting", 3600, false);
		scheduler.schedule(8, "Another", 60, true);
		scheduler.cancel(8);

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// An hour is 3600 * 1000 = 3,600,000 ms ahead, with 5 s of slack for the time the test
		// takes.
		assertEquals(System.currentTimeMillis() + 3600 * 1000L, alarm.getTriggerAtMs(), 5000);
		alarms.fireAlarm(alarm);
		// Idling the main looper lets the work started by the alarm run before the notification is
		// read.
		ShadowLooper.idleMainLooper();

		assertEquals(1, notifications().size());
		assertEquals("A gift is waiting", text(7));
		// Scheduled with false as its last argument, this notification has lights but no sound,
		// unlike one sent directly.
		assertEquals(Notification.DEFAULT_LIGHTS, notifications().getNotification(7).defaults);
		Intent launch = launch(7);
		assertEquals(CtrApp.class.getName(), launch.getComponent().getClassName());
		// No code was given, so "p" is present but empty.
		assertEquals("", launch.getCharSequenceExtra("p").toString());
		assertEquals("true", launch.getStringExtra(ZPushes.SHOP_KEY));
		assertEquals("true", launch.getStringExtra(ZPushes.STARTED_FROM_NOTIFICATION));
		assertEquals("7", launch.getStringExtra(ZPushes.NOTIFICATION_ID_KEY));
	}

	@Test
	public void textIsPayloadBeforeMessageAndNoTextPostsNothing() {
		send(1, "message", "from message", "payload", "from payload");
		// An empty payload falls back to the message.
		send(2, "message", "from message", "payload", "");
		// A code with no text posts nothing under id 3.
		send(3, "p", "1234567");

		assertEquals("from payload", text(1));
		assertEquals("from message", text(2));
		assertNull(notifications().getNotification(3));
	}

	@Test
	public void onlyCodesLongerThanFiveCharactersReachTheLaunchIntentAndSoundIsOnByDefault() {
		// The upper-case key "P" is read too, and "123456" has six characters, so it passes.
		send(1, "message", "a", "P", "123456");
		// "12345" has only five characters, so "p" stays empty and no shop key is set.
		send(2, "message", "b", "p", "12345");

		assertEquals("123456", launch(1).getCharSequenceExtra("p").toString());
		assertEquals("", launch(2).getCharSequenceExtra("p").toString());
		assertNull(launch(2).getStringExtra(ZPushes.SHOP_KEY));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS,
				notifications().getNotification(1).defaults);
	}
}
