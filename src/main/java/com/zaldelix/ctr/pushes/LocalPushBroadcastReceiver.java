package com.zaldelix.ctr.pushes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the notification that a local alarm (ZPushesLocalScheduler) or a received remote message
 * describes, under the id its extras carry; a message without one gets a new id.
 */
public class LocalPushBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(ZPushes.NOTIFICATION_ID_KEY)) {
			ZPushes.sendNotification(context, extras, extras.getInt(ZPushes.NOTIFICATION_ID_KEY));
		} else {
			ZPushes.sendNotification(context, extras);
		}
	}
}
