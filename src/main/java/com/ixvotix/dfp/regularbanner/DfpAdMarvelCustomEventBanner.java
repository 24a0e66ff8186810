/*
 * Bridges a Google Mobile Ads custom-event banner slot to an AdMarvel banner view. A request first
 * checks the shared ad context and the debug switch for the RegularBanner format. It then reads
 * partner and site IDs from the JSON server parameter, and only after that hands view creation and
 * the ad request to the ad thread. Results from the view come back through an inner listener,
 * which relays them to the mediation listener on the main activity's UI thread. The loading flag
 * for the format is set just before the ad-thread hop and cleared by both report methods.
 */
package com.ixvotix.dfp.regularbanner;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.a.a.a_2;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.ixvotix.admarvel.AdMarvelHelper;
import com.ixvotix.admarvel.debug.AdMarvelDebugSettings;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.dfp.DfpUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the state of one request at a time; each call to requestBannerAd overwrites the listener,
 * context and IDs, and internalRequest later replaces the view.
 */
public class DfpAdMarvelCustomEventBanner implements CustomEventBanner {

    private static final String TAG = "DfpAdMarvelBanner";

    /**
     * Created by internalRequest on the ad thread; listener callbacks compare their view against
     * this field to decide how to report.
     */
    private AdMarvelView m_view = null;
    private ZAdContext m_zAdContext = null;
    private final AdMarvelDebugSettings m_debugSettings = AdMarvelDebugSettings.instance();
    private CustomEventBannerListener m_listener = null;
    private String m_siteID = null;
    private String m_partnerID = null;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
        m_listener = listener;

        // Kept in a field because reportFailedRequest and the listener callbacks read it; when it
        // is null, failures are reported directly instead of through the UI thread.
        m_zAdContext = ZAdContext.instance();
        if (m_zAdContext == null) {
            Log.e(TAG, "ZAdContext is null.");
            reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        } else if (!m_debugSettings.isFormatEnabled(a_2.a_3.RegularBanner)) {
            Log.w(TAG, "AdMarvel is disabled by debug option.");
            reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // Malformed JSON and missing or empty IDs both surface as network errors rather than
        // internal errors.
        try {
            parseServerParams(serverParameter);
        } catch (JSONException e) {
            Log.e(TAG, "Can't parse server params.");
            reportFailedRequest(AdRequest.ERROR_CODE_NETWORK_ERROR);
            return;
        }

        if (!isIdsValid()) {
            Log.e(TAG, "Server params are not valid.");
            reportFailedRequest(AdRequest.ERROR_CODE_NETWORK_ERROR);
            return;
        }

        // The format is marked as loading only after every synchronous check has passed.
        m_debugSettings.setFormatLoading(a_2.a_3.RegularBanner, true);

        m_zAdContext.runOnAdThread(new Runnable() {
            @Override
            public void run() {
                internalRequest();
            }
        });


    }

    /**
     * Serves as the common exit for every failure path, including the one taken before a context
     * was obtained.
     */
    private void reportFailedRequest(final int errorCode) {
        m_debugSettings.setFormatLoading(a_2.a_3.RegularBanner, false);
        // without a context there is no main activity to post to
        if (m_zAdContext == null) {
            m_listener.onAdFailedToLoad(errorCode);
            return;
        }
        m_zAdContext.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_listener.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Passes m_view itself to onAdLoaded, so the view must already have been set by
     * internalRequest when this runs.
     */
    private void reportSuccessfulRequest() {
        m_debugSettings.setFormatLoading(a_2.a_3.RegularBanner, false);
        m_zAdContext.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_listener.onAdLoaded(m_view);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The view's listener is cleared before cleanup, and the field is nulled even when no view
        // exists, so a repeated call skips the cleanup.
        if (m_view != null) {
            m_view.setListener(null);
            m_view.cleanup();
        }
        m_view = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    // server request parameters
    private static final String PARTNER_ID = "partnerId";
    private static final String PHONE_SITE_ID = "phoneSiteId";
    private static final String TABLET_SITE_ID = "tabletSiteId";

    /**
     * Both site IDs are read but only one is kept: on a tablet with phoneSiteId "p" and
     * tabletSiteId "t", the site ID becomes "t". Whatever DfpUtils.getJsonValue yields for an
     * absent key is then checked by isIdsValid.
     */
    private void parseServerParams(String serverParameter) throws JSONException {
        JSONTokener tokener = new JSONTokener(serverParameter);
        JSONObject jsonObject = new JSONObject(tokener);

        String partnerID = DfpUtils.getJsonValue(jsonObject, PARTNER_ID, String.class);
        String phoneSiteId = DfpUtils.getJsonValue(jsonObject, PHONE_SITE_ID, String.class);
        String tabletSiteId = DfpUtils.getJsonValue(jsonObject, TABLET_SITE_ID, String.class);

        m_partnerID = partnerID;
        m_siteID = m_zAdContext.isTablet() ? tabletSiteId : phoneSiteId;
    }

    /**
     * Both IDs must be non-null and non-empty, so a tablet with an empty tablet site ID fails even
     * when the phone site ID is set.
     */
    private boolean isIdsValid() {
        return m_partnerID != null && !m_partnerID.isEmpty() && m_siteID != null && !m_siteID.isEmpty();
    }

    private void internalRequest() {

        // The view uses the main activity as its context, and its listener is attached before the
        // request is made.
        m_view = new AdMarvelView(m_zAdContext.getMainActivity());
        m_view.setListener(new DfpAdMarvelBannerAdListener());

        try {
            // The targeting map from AdMarvelHelper gets the ADTYPE entry added in place before it
            // is sent with the IDs.
            Map<String, Object> params = AdMarvelHelper.getTargetParameters(m_zAdContext);
            params.put("ADTYPE", "NETWORK");
            Log.i(TAG, "Making request " + " [id=" + m_siteID + "]:");
            Log.i(TAG, "----> targetParams: " + params.toString());
            m_view.requestNewAd(params, m_partnerID, m_siteID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Can't request banner.");
            reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    private class DfpAdMarvelBannerAdListener implements AdMarvelView.AdMarvelViewListener {

        @Override
        public void onReceiveAd(AdMarvelView view) {
            // Only the view created by the latest internalRequest counts as success; a callback
            // from any other view is reported as an internal error.
            if (view == m_view) {
                Log.i(TAG, "Request succeeded [id=" + m_siteID + "].");
                reportSuccessfulRequest();
            } else {
                reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        }

        @Override
        public void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
            if (view == m_view) {
                Log.i(TAG, "Failed to receive banner ad");
                Log.i(TAG, "----> siteId:       " + m_siteID);
                Log.i(TAG, "----> errorCode:    " + errorCode);
                Log.i(TAG, "----> errorReason:  " + errorReason.toString());
                // Every AdMarvel failure for the current view maps to no-fill; its own error code
                // and reason are only logged.
                reportFailedRequest(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        }

        @Override
        public void onClickAd(AdMarvelView view, String s) {
            if (view == m_view) {
                Log.i(TAG, "Banner ad clicked" + " [id=" + m_siteID + "].");
                // One AdMarvel click becomes three mediation events, in the order clicked, opened,
                // left application; clicks from other views produce nothing.
                m_zAdContext.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_listener.onAdClicked();
                        m_listener.onAdOpened();
                        m_listener.onAdLeftApplication();
                    }
                });
            }
        }

        @Override
        public void onRequestAd(AdMarvelView view) {
            Log.i(TAG, "Banner ad requested [id=" + m_siteID + "].");
        }

        @Override
        public void onExpand(AdMarvelView view) {
        }

        @Override
        public void onClose(AdMarvelView view) {
        }

    }
}
