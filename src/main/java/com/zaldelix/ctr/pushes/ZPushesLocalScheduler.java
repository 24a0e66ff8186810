/*
 * Schedules and cancels one-shot alarms that broadcast to LocalPushBroadcastReceiver after a delay
 * in seconds. Each alarm is identified by its notificationId, used as the broadcast's request
 * code.
 */
package com.zaldelix.ctr.pushes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zf.utils.ZLog;

import java.util.Calendar;

public class ZPushesLocalScheduler {

	private static final String LOG_TAG = "ZPushesLocalScheduler";

	private Context context;

	public ZPushesLocalScheduler(Context context) {
		this.context = context;
	}

	/**
	 * PendingIntent matching ignores extras, so the sender built in cancel with null text and no
	 * sound still matches the one scheduled under the same id. FLAG_UPDATE_CURRENT overwrites the
	 * stored extras.
	 */
	private PendingIntent createSender(final int notificationId,
									   final String localNotificationText, boolean hasSound) {
		Intent intent = new Intent(context, LocalPushBroadcastReceiver.class);
		if (localNotificationText != null) {
			intent.putExtra("message", localNotificationText);
		}
		intent.putExtra(ZPushes.SHOP_KEY, "true");
		intent.putExtra(ZPushes.SOUNDS_KEY, hasSound);
		intent.putExtra(ZPushes.NOTIFICATION_ID_KEY, notificationId);
		return PendingIntent.getBroadcast(context, notificationId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	}

	public void cancel(final int notificationId) {
		/* Cancel alarm with AlarmManager */
		final AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = createSender(notificationId, null, false);
		am.cancel(sender);
	}

	public void schedule(final int notificationId, final String localNotificationText,
						 final int localNotificationSeconds, boolean hasSound) {
		/*
		 * Calculate time
		 */
		final Calendar calendar = Calendar.getInstance();
		// For example, 3600 sets the trigger one hour from now, and a negative value lies in the
		// past, so the alarm fires right away.
		calendar.add(Calendar.SECOND, localNotificationSeconds);
		/*
		 * Run alarm
		 */
		final AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = createSender(notificationId, localNotificationText, hasSound);
		// RTC_WAKEUP wakes the device. Scheduling again with the same id replaces the earlier
		// alarm.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		// The logged number is the absolute trigger time in epoch milliseconds.
		ZLog.d(LOG_TAG, "Scheduled local notification after "
				+ calendar.getTimeInMillis() + "ms with text \""
				+ localNotificationText + "\"");
	}
}
