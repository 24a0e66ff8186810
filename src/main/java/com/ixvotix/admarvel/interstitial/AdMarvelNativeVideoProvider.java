/*
 * Requests native video ads from the SDK one at a time and hands a successful one to native code,
 * wrapped in AdMarvelNativeVideo. create picks the phone or tablet site ID, and request checks the
 * active flag and connectivity, sets the flag and sends the request. The listener sends an SDK
 * failure, or a received ad without a video view, to the failure path, and an ad with a view to
 * the success path. Both paths queue their work on the context's view, where cleanUpAfterRequest
 * clears the flag and the SDK reference before native code is notified. No timeout is armed here,
 * so the flag stays set until the SDK calls back or an exception occurs.
 */
package com.ixvotix.admarvel.interstitial;

import android.util.Log;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.ixvotix.admarvel.AdMarvelContext;

import java.util.Map;

public class AdMarvelNativeVideoProvider {
    protected static final String   TAG         = "AdMarvelNativeVideo";

    protected final AdMarvelContext m_amContext;
    protected final String          m_partnerID;
    protected final String          m_siteID;

    /**
     * The SDK object for the request in flight, or null when none is pending.
     */
    protected AdMarvelNativeAd m_adMarvelNativeVideo = null;
    protected AdMarvelNativeVideoListener m_adMarvelNativeVideoListener = new AdMarvelNativeVideoListener();
    /**
     * Set when a request starts and cleared only in the queued cleanup, so request() is rejected
     * in between.
     */
    protected boolean m_requestIsActive = false;

    protected AdMarvelNativeVideoProvider(AdMarvelContext amContext, String partnerID, String siteID) {
        m_siteID    = siteID;
        m_partnerID = partnerID;
        m_amContext = amContext;
    }

    /**
     * Returns null when the shared context is missing or not initialized; otherwise the device
     * type picks tabletSiteID or phoneSiteID.
     */
    public static AdMarvelNativeVideoProvider create(String partnerID, String phoneSiteID, String tabletSiteID) {
        String siteID    = "";
        AdMarvelContext amContext = AdMarvelContext.instance();
        if(amContext == null || !AdMarvelContext.isInitialized()) {
            return null;
        }

        siteID = (AdMarvelUtils.isTabletDevice(amContext.getActivity()) ? tabletSiteID : phoneSiteID);

        return new AdMarvelNativeVideoProvider(amContext, partnerID, siteID);
    }

    /**
     * A call while a request is active, or without a connection, reports failure at once without
     * changing state.
     */
    public void request() {
        if(m_requestIsActive) {
            Log.w(TAG, "Tried to request new native video [id=" + m_siteID + "], but it already being requested.");

            notifyNativeVideoRequestFailed();
            return;
        }

        if(!m_amContext.hasInternetConnection()) {
            Log.w(TAG, "Tried to request new native video [id=" + m_siteID + "], but there is no internet connection.");

            notifyNativeVideoRequestFailed();
            return;
        }

        // The flag is set before the SDK object is made, so a nested or repeated call during the
        // request is rejected.
        onNativeVideoRequestStarted();

        // Request native video
        m_adMarvelNativeVideo = new AdMarvelNativeAd();
        m_adMarvelNativeVideo.setListener(m_adMarvelNativeVideoListener);

        try {
            Map targetParams = m_amContext.getTargetParameters();
            Log.i(TAG, "Requesting new native video [id=" + m_siteID + "]:");
            Log.i(TAG, "----> target params: " + targetParams.toString());

            // Partner ID, the chosen site ID, targeting parameters and the activity are packed
            // into one parameter object for the SDK.
            AdMarvelNativeAd.RequestParameters requestParameters = new AdMarvelNativeAd.RequestParameters.Builder()
                    .partnerId(m_partnerID)
                    .siteId(m_siteID)
                    .targetParams(targetParams)
                    .context(m_amContext.getActivity())
                    .build();

            m_adMarvelNativeVideo.requestNativeAd(requestParameters);

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions while building or sending the request go through the same queued failure
            // path as an SDK error.
            onNativeVideoRequestFailed();
        }
    }

    protected void onNativeVideoRequestStarted() {
        m_requestIsActive = true;
    }

    /**
     * Cleanup and notification run together in one queued step, so native code sees the provider
     * idle when it is told of the failure.
     */
    protected void onNativeVideoRequestFailed() {
        m_amContext.getView().queueEvent(new Runnable() {
            public void run() {
                cleanUpAfterRequest();
                notifyNativeVideoRequestFailed();
            }
        });
    }

    /**
     * Wraps the ad handed over by the SDK, not the field, and the wrapper sets its own listener on
     * that ad for video events.
     */
    protected void onNativeVideoRequestSucceeded(final AdMarvelNativeAd adMarvelNativeAd) {
        m_amContext.getView().queueEvent(new Runnable() {
            public void run() {
                AdMarvelNativeVideo nativeVideo = new AdMarvelNativeVideo(m_amContext, adMarvelNativeAd, m_siteID);

                cleanUpAfterRequest();
                notifyNativeVideoRequestSucceeded(nativeVideo);
            }
        });
    }

    /**
     * Runs only inside the queued runnables, just before native code is notified.
     */
    protected void cleanUpAfterRequest() {
        m_requestIsActive = false;
        m_adMarvelNativeVideo = null;
    }

    // Native code callbacks ---------------------------------------------------
    protected native void notifyNativeVideoRequestFailed();
    protected native void notifyNativeVideoRequestSucceeded(AdMarvelNativeVideo adMarvelNativeVideo);

    // AM ----------------------------------------------------------------------
    private class AdMarvelNativeVideoListener implements AdMarvelNativeAd.AdMarvelNativeAdListener
    {
        @Override
        public void onRequestNativeAd(AdMarvelNativeAd adMarvelNativeAd) {
            Log.i(TAG, "Sent a request for a native video [id="  + m_siteID + "].");
        }

        @Override
        public void onFailedToReceiveNativeAd(int errorCode, AdMarvelUtils.AdMArvelErrorReason errorReason,
                                              AdMarvelNativeAd adMarvelNativeAd) {
            Log.i(TAG, "Failed to receive a native video [id="  + m_siteID + "]:");
            Log.i(TAG, "----> errorReason: " + errorReason.toString());

            onNativeVideoRequestFailed();
        }

        @Override
        public void onReceiveNativeAd(AdMarvelNativeAd adMarvelNativeAd) {
            Log.i(TAG, "Successfully received native video [id="  + m_siteID + "].");

            // Only ads that carry a video view count as success; for example, an ad whose
            // getAdMarvelNativeVideoView returns null is reported as a failed request.
            if(adMarvelNativeAd.getAdMarvelNativeVideoView() != null) {
                onNativeVideoRequestSucceeded(adMarvelNativeAd);
            } else {
                Log.i(TAG, "But this native video [id="  + m_siteID + "] doesn't have native view!");
                onNativeVideoRequestFailed();
            }
        }

        @Override
        public void onClickNativeAd(AdMarvelNativeAd adMarvelNativeAd, String url) {}
    }
}
