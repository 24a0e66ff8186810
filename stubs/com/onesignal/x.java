// Stand-in for OneSignal's opened-notification result: the notification that was opened.
package com.onesignal;

public class x {
	public final u a;

	public x(u notification) {
		a = notification;
	}
}
