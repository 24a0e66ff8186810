/*
 * Turns a push or local-alarm Bundle into a posted notification. The text comes from a "payload"
 * or "message" key, and nothing is posted when that text is empty. Tapping the notification opens
 * the app's launch activity with extras: the "p" code, an optional shop flag, a
 * started-from-notification marker and the notification id. Sound is on unless the bundle's
 * playSounds flag says otherwise. On Android O and later, a channel is created first.
 */
package com.zaldelix.ctr.pushes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zaldelix.ctr.ads.R;
import com.zf.utils.ZLog;

import java.util.Date;
import java.util.Iterator;

public class ZPushes {

	/**
	 * Only a "p" value longer than this many characters is forwarded, so a 5-character value
	 * yields "".
	 */
	private static final Integer pCodeLength = 5;
	public static final String CHANNEL_ID = "ctro_notification_channel";
	public static final String CHANNEL_NAME = "Cut the Rope";
	public static final String SOUNDS_KEY = "playSounds";
	public static final String SHOP_KEY = "openShop";
	public static final String NOTIFICATION_ID_KEY = "notificationIdKey";
    public static final String STARTED_FROM_NOTIFICATION = "startedFromNotification";

	private static final String TAG = "ZPushes";

	private static String getApplicationName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		// Falls back to "(unknown)" when the package lookup fails.
		return (String) (applicationInfo != null ? packageManager
				.getApplicationLabel(applicationInfo) : "(unknown)");
	}

	/**
	 * Keys are matched to "p" ignoring case, and among matches the last one in key-set order wins.
	 * A null bundle or a null value throws NullPointerException, which is caught and turned into
	 * "".
	 */
	private static CharSequence getCode(Bundle bundle) {
		try {
			String p = "";
			Iterator<String> it = bundle.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.compareToIgnoreCase("p") == 0
						&& bundle.getString(key).length() > pCodeLength) {
					p = bundle.getString(key);
				}
			}
			return p;
		} catch (NullPointerException e) {
			return "";
		}
	}

	private static Intent getLaunchIntent(Context context) {
		return context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * A non-empty "payload" returns at once, while a "message" returns when it is non-null, even
	 * if empty. Which key wins when both exist depends on key-set iteration order. A null bundle
	 * yields "".
	 */
	private static CharSequence getMessageText(Bundle bundle) {
		try {
			Iterator<String> it = bundle.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
                if(key.compareToIgnoreCase("payload") == 0) {
                    final String value = bundle.getString(key);
                    if (value != null && value.length() > 0) {
                        ZLog.d(TAG, String.format("onMessage: %s = %s", key, value));
                        return bundle.getString(key);
                    }
                }
				if (key.compareToIgnoreCase("message") == 0) {
					if (bundle.getString(key) != null) {
						return bundle.getString(key);
					}
				}
			}
		} catch (NullPointerException e) {
		}
		return "";
	}

	public static void sendNotification(final Context context, Bundle bundle) {
		// The id is the current time in milliseconds cut to the low 32 bits, possibly negative.
		// Calls in different milliseconds therefore usually post separate notifications instead of
		// replacing one.
		sendNotification(context, bundle,(int)(new Date()).getTime());
	}

	public static void sendNotification(final Context context, Bundle bundle, int notificationId) {
		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification contents creation.
		final long when = System.currentTimeMillis();

		final String applicationName = getApplicationName(context);
		final CharSequence messageText = getMessageText(bundle);

		if (messageText.length() == 0) {
			return;
		}

		ZLog.d(TAG, "Sending notification with text \"" + messageText + "\"");
		if (messageText.length() != 0) {
			/*
			 * Some useful info for debugging purposes
			 */
			ZLog.d(TAG, "Sending notification with text \"" + messageText
					+ "\"");
			/*
			 * Creating new pending intent.
			 */
			int flags;
			// The notification id doubles as the PendingIntent request code, so
			// FLAG_UPDATE_CURRENT refreshes the extras only of the intent with that same id.
			flags = PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_IMMUTABLE;
			int apiLevel = Build.VERSION.SDK_INT;
			Intent nextIntent = getLaunchIntent(context);
			nextIntent.putExtra("p", getCode(bundle));
			// Only the exact string "true" passes the shop flag on; the local scheduler always
			// sets it.
			if ("true".equals(bundle.getString(SHOP_KEY))) {
				nextIntent.putExtra(SHOP_KEY, "true");
			}
			nextIntent.putExtra(STARTED_FROM_NOTIFICATION, "true");
			nextIntent.putExtra(ZPushes.NOTIFICATION_ID_KEY,String.valueOf(notificationId));

			PendingIntent intent = PendingIntent.getActivity(context,
					notificationId, nextIntent, flags);
			// Channels exist only from API 26. Re-creating one with the same ID does not reset the
			// user's channel settings.
			if (apiLevel >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
						CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context.getApplicationContext());
			builder.setSmallIcon(R.drawable.icon_notif);
			builder.setLargeIcon(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.icon));
			builder.setContentIntent(intent);
			builder.setTicker(messageText);
			builder.setContentText(messageText);
			builder.setContentTitle(applicationName);
			builder.setWhen(when);
			builder.setAutoCancel(true);
			builder.setChannelId(CHANNEL_ID);

			boolean isSoundEnabled = shouldPlaySounds(bundle);
			// For example, playSounds=false gives lights only, while a missing key gives sound
			// plus lights.
			int notificationDefaults = (isSoundEnabled)
					? Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
					: Notification.DEFAULT_LIGHTS;
			builder.setDefaults(notificationDefaults);

			Notification notification = builder.build();
			notificationManager.notify(notificationId, notification);
		}
	}

	/**
	 * An absent key or any exception, such as a null bundle, leaves the default true. A
	 * non-boolean value makes Bundle.getBoolean return false.
	 */
	private static boolean shouldPlaySounds(Bundle bundle) {
		boolean hasSound = true;
		try {
			if (bundle.keySet().contains(SOUNDS_KEY)) {
				hasSound = bundle.getBoolean(SOUNDS_KEY);
			}
		} catch (Exception e) {
		}
		return hasSound;
	}
}
