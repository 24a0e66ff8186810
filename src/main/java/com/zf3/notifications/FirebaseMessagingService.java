/*
 * Receives Firebase Cloud Messaging callbacks and relays them inside the app as explicit
 * broadcasts. A data message is flattened into intent extras under the REMOTE_MESSAGE_RECEIVED
 * action. A refreshed token is posted on the default EventBus as a TokenEvent, and is also
 * broadcast under FIREBASE_TOKEN_RECEIVED with a token extra. In both cases the intent is sent
 * once to each receiver the package manager resolves for it.
 */
package com.zf3.notifications;

import a9.TokenEvent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    /**
     * Copies every entry as a string extra. The raw Map makes the String cast unchecked; it relies
     * on the data map of a RemoteMessage holding strings on both sides.
     */
    private static Bundle toBundle(Map map)
    {
        Bundle bundle = new Bundle();
        Set<Map.Entry<String, String>> set = map.entrySet();
        for (Map.Entry<String, String> entry : set)
        {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Only receivers the package manager reports for this intent are reached. Each one gets its
     * own copy of the intent, made explicit by naming its package and class.
     */
    private static void broadcastToReceivers(final Context context, Intent sourceIntent)
    {
        List<ResolveInfo> list = context.getPackageManager()
                .queryBroadcastReceivers(sourceIntent, 0);
        for (ResolveInfo resolveInfo : list)
        {
            Intent intent = new Intent(sourceIntent);
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                    resolveInfo.activityInfo.name);
            intent.setComponent(cn);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Map data = remoteMessage.getData();
            Intent intent = new Intent();
            intent.setAction("com.zf3.notifications.REMOTE_MESSAGE_RECEIVED");
            intent.putExtras(toBundle(data));
            broadcastToReceivers(this, intent);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        Log.d("Notifications", String.format("Refreshed token received: \"%s\".", token));
        TokenEvent event = new TokenEvent(token);
        // The EventBus post and the broadcast are independent, so a subscriber gets the token even
        // when no receiver is registered.
        EventBus.getDefault().post(event);

        Intent intent = new Intent();
        intent.setAction("com.zf3.notifications.FIREBASE_TOKEN_RECEIVED");
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        intent.putExtras(bundle);
        broadcastToReceivers(this, intent);
    }
}
