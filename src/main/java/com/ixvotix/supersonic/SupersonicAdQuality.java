/*
 * Starts the ironSource Ad Quality SDK through one static call, passing it an Activity taken from
 * a_2.
 */
package com.ixvotix.supersonic;

import android.app.Activity;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

import j4.a_2;

public class SupersonicAdQuality
{
    public static void init()
    {
        Activity gameActivy = a_2.f().c();
        IronSourceAdQuality adQuality = IronSourceAdQuality.getInstance();
        // The SDK singleton receives the Activity and a fixed key string.
        adQuality.initialize(gameActivy, "YOUR_IRONSOURCE_APP_KEY");

    }

}
