/*
 * Bridges game analytics to the Adjust SDK for a native caller. init registers this object as the
 * consumer on the shared AnalyticsTracker service and asks Adjust for the current attribution,
 * which handleAttribution turns into a string map and hands to the native attribution method. The
 * post methods build Adjust events or ad-revenue records from the maps they receive and send them
 * straight to Adjust. cleanup detaches the consumer from the tracker, and the user-id calls go
 * through the same tracker service.
 */
package com.zf3.analytics;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionReadListener;
import com.zf3.core.ZLog;

import java.util.HashMap;
import java.util.Map;

import services.ContextProvider;

public class AdjustAnalyticsConsumer {

     /**
      * Runs from the Adjust attribution listener set up in init; a null attribution is dropped, so
      * the native side only receives a converted map.
      */
     private void handleAttribution(AdjustAttribution attribution) {
        if (attribution == null) {
            return;
        }

        Log.d ("Adjust [J]","attribution: " + attribution.toString() );
        attribution(AnalyticsTracker.toMap(attribution));
    }

    /**
     * Native methods implemented outside Java; the attribution map built in handleAttribution is
     * delivered through attribution.
     */
    native void eventTrackingFailed(String json);

    native void eventTrackingSucceeded(String json);

    native void sessionTrackingFailed(String json);

    native void sessionTrackingSucceeded(String json);

    native void attribution(HashMap<String, String> attribution);


    native void attributionChanged(HashMap<String, String> attributionMap);

    native void deeplinkResponse(String url);

    /**
     * Tolerates an unregistered tracker service, unlike init, getAnalyticsUserId and setUserId,
     * which dereference it directly and need it registered.
     */
    public void cleanup() {
        AnalyticsTracker tracker = ContextProvider.getServices()
                .getService(AnalyticsTracker.class);
        if (null != tracker) {
            tracker.setConsumer(null);
        }
    }

    public String getAnalyticsUserId() {
        AnalyticsTracker tracker = ContextProvider.getServices().getService(AnalyticsTracker.class);
        return tracker.getUserId();
    }

    public void init() {
        AnalyticsTracker tracker = ContextProvider.getServices()
                .getService(AnalyticsTracker.class);
        tracker.setConsumer(this);

        // Captures this so the anonymous listener can reach the outer handleAttribution.
        AdjustAnalyticsConsumer self = this;
        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution attribution) {
                self.handleAttribution(attribution);
            }
        });
    }
    /**
     * Revenue is always recorded in USD under the ironsource_sdk source. Network, Unit and
     * Placement are optional, but when present they must be Strings or the casts throw. params
     * itself must not be null, since isEmpty is called on it.
     */
    public void postAdRevenue(double revenue, HashMap<String, Object> params ) {
        ZLog.debug("Adjust [J]",  "Tracking ad revenue of " + revenue + "$");

        AdjustAdRevenue adRevenue = new AdjustAdRevenue("ironsource_sdk");
        adRevenue.setRevenue( revenue, "USD");

        if (!params.isEmpty()) {
            final String network = (String) params.get("Network");
            if (network != null) {
                adRevenue.setAdRevenueNetwork(network);
            }

            final String unit = (String) params.get("Unit");
            if (unit != null) {
                adRevenue.setAdRevenueUnit(unit);
            }

            final String placement = (String) params.get("Placement");
            if (placement != null) {
                adRevenue.setAdRevenuePlacement(placement);
            }
        }

        Adjust.trackAdRevenue(adRevenue);
        ZLog.debug("Adjust [J]", "Ad revenue tracked");
    }
    public void postEvent(String event, HashMap<String, Object> params, HashMap<String, Object> addParams, HashMap<String, Object> revenueParams) {
            AdjustEvent adjustEvent = new AdjustEvent(event);

            // Each value is sent as its toString text, so every value must be non-null.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                adjustEvent.addCallbackParameter(param.getKey(), param.getValue().toString());
            }

        // These go through Adjust.addGlobalCallbackParameter, so they are attached to later events
        // as well, not only this one.
        for (Map.Entry<String, Object> param : addParams.entrySet()) {
            Adjust.addGlobalCallbackParameter(param.getKey(), param.getValue().toString());
        }

            // A missing Price is logged, but the event is still tracked with revenue 0.0 and
            // whatever Currency and OrderId were given; for example, {Currency: EUR} alone gives
            // revenue 0.0 EUR.
            if (!revenueParams.isEmpty()) {

                Double price = (Double) revenueParams.get("Price");
                if (price == null) {
                    ZLog.error("Adjust [J]", "Price not found in event: " + event);
                }

                final String currency = (String) revenueParams.get("Currency");
                final String orderId  = (String) revenueParams.get("OrderId");

                adjustEvent.setRevenue(price != null ? price.doubleValue() : 0.0, currency);
                adjustEvent.setOrderId( orderId );

            }

            Adjust.trackEvent(adjustEvent);
    }

    public void postPurchase(String transactionId, double price, String currency) {
        // The transaction id serves as the Adjust event token here, and no order id is set.
        AdjustEvent event = new AdjustEvent(transactionId);
        event.setRevenue(price, currency);
        Adjust.trackEvent(event);
    }
    public void setUserId(String userId){
        AnalyticsTracker tracker = ContextProvider.getServices()
                .getService(AnalyticsTracker.class);
        tracker.setUserId(userId);
    }

}
