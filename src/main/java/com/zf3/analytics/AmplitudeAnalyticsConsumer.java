package com.zf3.analytics;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.zf3.core.ZLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import services.ContextProvider;
import x.a_2;
import x.f;
import x.q_2;

public class AmplitudeAnalyticsConsumer {
    private static @Nullable JSONObject toJsonObject(HashMap map) {
        final JSONObject jsonObject = new JSONObject();

        try {
            Set<Map.Entry<String, Object>> entrySet = map.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            ZLog.i("Analytics", "Analytics parameters could not be converted to JSON", e);
            return null;
        }

        return jsonObject;
    }

    private static f getInstance(String instanceName) {
        if (instanceName == null || instanceName.isEmpty()) {
            return a_2.a();
        }
        return a_2.b(instanceName);
    }

    static @Nullable public String getDeviceId(String instanceName) {
        return getInstance(instanceName).t();
    }

    static public long getSessionId(String instanceName) {
        return getInstance(instanceName).x();
    }

    static public void init() {
        Activity activity = ContextProvider.getServices().getActivity();
        String mainProfileKey = "YOUR_AMPLITUDE_API_KEY";
        initializeInstance(null, mainProfileKey, activity);

        String extraProfileKey = "";
        initializeInstance("extra", extraProfileKey, activity);
    }

    static public void initializeInstance(@Nullable String instanceName, String key, Activity activity) {
        if (key.isEmpty()) {
            return;
        }

        f instance = getInstance(instanceName);
        instance.C(activity, key).r(activity.getApplication()).i0(true);
    }

    static public void postPurchase(@Nullable String instanceName, String productId, double price) {
        q_2 revenue = new q_2().c(productId).b(price);
        getInstance(instanceName).P(revenue);
    }

    static public void setUserId(@Nullable String instanceName, String userId) {
        f instance = getInstance(instanceName);
        instance.j0(userId);
    }

    static public void trackEvent(@Nullable String instanceName, String eventName, HashMap<String, Object> eventProperties, HashMap<String, Object> userProperties) {
        f instance = getInstance(instanceName);
        instance.l0(toJsonObject(userProperties));
        if (eventProperties.isEmpty()) {
            instance.J(eventName);
        } else {
            instance.K(eventName, toJsonObject(eventProperties));
        }
    }
}
