/*
 * Forwards analytics to named Amplitude clients through static methods. init starts the default
 * client and an extra named one from the current activity. Every other call picks its client
 * through getInstance, where a null or empty name selects the default client. Event and user
 * property maps are turned into JSONObjects before logging.
 */
package com.zf3.analytics;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Revenue;
import com.zf3.core.ZLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import services.ContextProvider;

public class AmplitudeAnalyticsConsumer {
    /**
     * Copies entries one by one. If any put throws JSONException, the whole result is null rather
     * than a partial object, and callers pass that null straight to Amplitude.
     */
    private static @Nullable JSONObject toJsonObject(HashMap map) {
        final JSONObject jsonObject = new JSONObject();

        try {
            Set<Map.Entry<String, Object>> entrySet = map.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            ZLog.error("Analytics", "Analytics parameters could not be converted to JSON", e);
            return null;
        }

        return jsonObject;
    }

    private static AmplitudeClient getInstance(String instanceName) {
        if (instanceName == null || instanceName.isEmpty()) {
            return Amplitude.getInstance();
        }
        return Amplitude.getInstance(instanceName);
    }

    static @Nullable public String getDeviceId(String instanceName) {
        return getInstance(instanceName).getDeviceId();
    }

    static public long getSessionId(String instanceName) {
        return getInstance(instanceName).getSessionId();
    }

    static public void init() {
        Activity activity = ContextProvider.getServices().getActivity();
        String mainProfileKey = "YOUR_AMPLITUDE_API_KEY";
        initializeInstance(null, mainProfileKey, activity);

        String extraProfileKey = "";
        initializeInstance("extra", extraProfileKey, activity);
    }

    /**
     * An empty key returns before touching the client. Otherwise the client is initialized, given
     * foreground tracking through the activity's application, and set to log session events.
     */
    static public void initializeInstance(@Nullable String instanceName, String key, Activity activity) {
        if (key.isEmpty()) {
            return;
        }

        AmplitudeClient instance = getInstance(instanceName);
        instance.initialize(activity, key).enableForegroundTracking(activity.getApplication()).trackSessionEvents(true);
    }

    /**
     * Records revenue for a single product id and price, with no quantity or revenue type set.
     */
    static public void postPurchase(@Nullable String instanceName, String productId, double price) {
        Revenue revenue = new Revenue().setProductId(productId).setPrice(price);
        getInstance(instanceName).logRevenueV2(revenue);
    }

    static public void setUserId(@Nullable String instanceName, String userId) {
        AmplitudeClient instance = getInstance(instanceName);
        instance.setUserId(userId);
    }

    /**
     * User properties are set on every call before the event, even when the map is empty; an empty
     * event map logs the event with no properties.
     */
    static public void trackEvent(@Nullable String instanceName, String eventName, HashMap<String, Object> eventProperties, HashMap<String, Object> userProperties) {
        AmplitudeClient instance = getInstance(instanceName);
        instance.setUserProperties(toJsonObject(userProperties));
        if (eventProperties.isEmpty()) {
            instance.logEvent(eventName);
        } else {
            instance.logEvent(eventName, toJsonObject(eventProperties));
        }
    }
}
