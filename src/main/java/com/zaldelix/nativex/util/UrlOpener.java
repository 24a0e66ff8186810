/*
 * Opens a web address through an ACTION_VIEW intent started from the given activity, adding an
 * http scheme when none is present, and only logs an error when the activity is null.
 */
package com.zaldelix.nativex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UrlOpener {
    private static final String TAG = "NativeX:UrlOpener";
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    public static void open(String url, Activity activity){
        NXLog.d(TAG, "Trying to open URL: " + url);
        if(activity != null){
            String correctUrl = url;
            if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
                correctUrl = HTTP + correctUrl;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(correctUrl)));
        } else {
            NXLog.e(TAG, "Activity is null");
        }
    }
}
