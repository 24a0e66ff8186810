// Stand-in for OneSignal's opened-notification result: the notification that was opened.
package com.onesignal;

public class OSNotificationOpenResult {
	public final OSNotification notification;

	public OSNotificationOpenResult(OSNotification notification) {
		this.notification = notification;
	}
}
