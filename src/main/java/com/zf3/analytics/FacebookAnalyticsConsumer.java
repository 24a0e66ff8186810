/*
 * Sends purchases and events to a Facebook AppEventsLogger held in a static field. init must run
 * first to create that logger from the current activity. postPurchase and trackEvent then post
 * their work to the UI thread, where trackEvent converts its parameter map to a Bundle before
 * logging.
 */
package com.zf3.analytics;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.appevents.AppEventsLogger;
import com.zf3.core.ZLog;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import services.ContextProvider;

public class FacebookAnalyticsConsumer {
    /**
     * Only String, Double, Float, Long, Integer and Boolean values are copied; other types are
     * logged and skipped. A null value reaches value.getClass(), and the exception is caught, so
     * the method returns null and logEvent receives null parameters.
     */
    private static @Nullable Bundle toBundle(HashMap map) {
        final Bundle bundle = new Bundle();

        try {
            Set<Map.Entry<String, Object>> entrySet = map.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    bundle.putString(entry.getKey(), (String)value);
                } else if (value instanceof Double) {
                    bundle.putDouble(entry.getKey(), (double)value);
                } else if (value instanceof Float) {
                    bundle.putFloat(entry.getKey(), (float)value);
                } else if (value instanceof Long) {
                    bundle.putLong(entry.getKey(), (long)value);
                } else if (value instanceof Integer) {
                    bundle.putInt(entry.getKey(), (int)value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(entry.getKey(), (boolean)value);
                } else {
                    ZLog.warning("Analytics", "Don't know how to convert type " + value.getClass().getName());
                }
            }
        } catch (Exception e) {
            ZLog.error("Analytics", "Analytics parameters could not be converted to Bundle", e);
            return null;
        }

        return bundle;
    }

    /**
     * Null until init runs; getLogger returns it as it is.
     */
    static private AppEventsLogger logger;

    static public void init() {
        logger = AppEventsLogger.newLogger(ContextProvider.getServices().getActivity());
    }

    static private AppEventsLogger getLogger() {
        return logger;
    }

    /**
     * The double becomes a BigDecimal holding its exact binary value. The currency string must be
     * an ISO 4217 code that Currency.getInstance accepts.
     */
    static public void postPurchase(final double amount, final String currency) {
        ContextProvider.getServices().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLogger().logPurchase(new BigDecimal(amount), Currency.getInstance(currency));
            }
        });
    }

    /**
     * Sets the id statically on AppEventsLogger, independent of the logger instance created in
     * init.
     */
    static public void setUserId(String userId) {
        AppEventsLogger.setUserID(userId);
    }

    static public void trackEvent(final String eventName, final HashMap<String, Object> parameters, HashMap<String, Object> userData) {
        ContextProvider.getServices().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = toBundle(parameters);
                getLogger().logEvent(eventName, params);
            }
        });
    }
}
