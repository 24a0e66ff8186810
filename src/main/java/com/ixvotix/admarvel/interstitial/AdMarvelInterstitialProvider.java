/*
 * Requests one interstitial ad at a time from the AdMarvel SDK and reports the result to native
 * code through two native callbacks. create binds the provider to a phone or tablet site ID, and
 * request sets an active flag, arms a 15-second timeout and asks the SDK. The SDK failure and
 * success callbacks, the timeout and any exception all lead to onInterstitialRequestFailed or
 * onInterstitialRequestSucceeded. Those two queue their work on the context's view, where
 * cleanUpAfterRequest clears the flag, drops the SDK object and cancels the timer. They compare
 * the current SDK object against the one they captured, so each accepted request reaches native
 * code at most once.
 */
package com.ixvotix.admarvel.interstitial;

import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.ixvotix.admarvel.AdMarvelContext;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdMarvelInterstitialProvider {
	protected static final String  TAG          = "AdMarvelInterstitialPrv";
	/**
	 * Delay in milliseconds passed to Timer.schedule: 15000 ms is 15 seconds from request start
	 * until the request is treated as failed.
	 */
	protected static final long    REQUEST_TIMER_TIMEOUT = 15000;

	protected final AdMarvelContext m_amContext;
	protected final String          m_partnerID;
	protected final String          m_siteID;

	/**
	 * The SDK object for the request in flight, or null when none is pending; queued runnables
	 * compare its identity to decide whether their result is still current.
	 */
	protected AdMarvelInterstitialAds m_adMarvelInterstitial = null;
	/**
	 * A single listener instance is reused for every SDK object this provider creates.
	 */
	protected AdMarvelInterstitialListenerImpl m_adMarvelInterstitialAdsListener = new AdMarvelInterstitialListenerImpl();
	/**
	 * Declared volatile so a write on one thread is seen by the listener callbacks, the timer task
	 * and the queued runnables that read it.
	 */
	protected volatile boolean        m_requestIsActive = false;
	protected Timer                   m_requestTimer = null;

	protected AdMarvelInterstitialProvider(AdMarvelContext amContext, String partnerID, String siteID) {
		m_siteID    = siteID;
		m_partnerID = partnerID;
		m_amContext = amContext;
	}

	/**
	 * Returns null when the shared context is missing or not initialized; otherwise it picks
	 * tabletSiteID on tablet devices and phoneSiteID elsewhere, and that choice is fixed for the
	 * provider's life.
	 */
	public static AdMarvelInterstitialProvider create(String partnerID, String phoneSiteID, String tabletSiteID) {
		String siteID    = "";
		AdMarvelContext amContext = AdMarvelContext.instance();
		if(amContext == null || !AdMarvelContext.isInitialized()) {
			return null;
		}

		siteID = (AdMarvelUtils.isTabletDevice(amContext.getActivity()) ? tabletSiteID : phoneSiteID);

		return new AdMarvelInterstitialProvider(amContext, partnerID, siteID);
	}

	/**
	 * Cancels and forgets the pending timeout; with no timer it does nothing.
	 */
	private void abortRequestTimer() {
		if(m_requestTimer != null) {
			m_requestTimer.cancel();
			m_requestTimer = null;
		}
	}

	/**
	 * Cancels any earlier timeout first so only one is pending; a new Timer is needed because a
	 * cancelled Timer cannot schedule again.
	 */
	private void rescheduleRequestTimer() {
		abortRequestTimer();

		m_requestTimer = new Timer();
		m_requestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; the failure path moves cleanup and notification
                // onto the view's queue.
                onInterstitialRequestFailed();
            }
        }, REQUEST_TIMER_TIMEOUT);
	}

	/**
	 * A second call while a request is active, or a call without a connection, reports failure
	 * immediately and leaves the current request and its timer untouched.
	 */
	public void request() {
		if(m_requestIsActive) {
			Log.w(TAG, "Tried to request new interstitial [id=" + m_siteID + "], but it already being requested.");

			notifyInterstitialRequestFailed();
			return;
		}

		if(!m_amContext.hasInternetConnection()) {
			Log.w(TAG, "Tried to request new interstitial [id=" + m_siteID + "], but there is no internet connection.");

			notifyInterstitialRequestFailed();
			return;
		}

		// The flag and timeout are set before the SDK is contacted, so a request that never calls
		// back still ends with a failure after 15 seconds.
		onInterstitialRequestStarted();

		// Request interstitial
		m_adMarvelInterstitial = new AdMarvelInterstitialAds(m_amContext.getActivity());
        m_adMarvelInterstitial.setListener(m_adMarvelInterstitialAdsListener);
        try {
            Map targetParams = m_amContext.getTargetParameters();
            Log.i(TAG, "Requesting new interstitial [id=" + m_siteID + "]:");
            Log.i(TAG, "----> target params: " + targetParams.toString());
            m_adMarvelInterstitial.requestNewInterstitialAd(m_amContext.getActivity(), targetParams, m_partnerID, m_siteID);
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from building or sending the request go through the same queued failure
            // path as an SDK error.
            onInterstitialRequestFailed();
        }
	}

	protected void onInterstitialRequestStarted() {
		m_requestIsActive = true;

		rescheduleRequestTimer();
	}

	/**
	 * Reached from the timeout, the SDK failure callback and the exception path. Cleanup and
	 * notification run together on the view's queue, the same place successes are reported. A
	 * failure whose request was already reported, or replaced by a newer one, is dropped there.
	 */
	protected void onInterstitialRequestFailed() {
		// Captured when the failure arrives so the queued check compares against the request that
		// was current at that moment.
		final AdMarvelInterstitialAds request = m_adMarvelInterstitial;
		m_amContext.getView().queueEvent(new Runnable() {
			public void run() {
				if(!m_requestIsActive || m_adMarvelInterstitial != request) {
					return;
				}
				cleanUpAfterRequest();
				notifyInterstitialRequestFailed();
			}
		});
	}

	/**
	 * A response that arrives after cleanup has cleared the flag or the SDK object is dropped,
	 * also when that cleanup runs on the view's queue before the success does.
	 */
	protected void onInterstitialRequestSucceeded(final AdMarvelUtils.SDKAdNetwork sdkAdNetwork, final AdMarvelAd adMarvelAd) {
		// Checked before queuing so a late response skips the queue entirely; the identity check
		// inside the runnable covers cleanups that are still queued.
		if(!m_requestIsActive || m_adMarvelInterstitial == null) {
			Log.i(TAG, "Received successful response from AM, but wasn't waiting for it.");

			return;
		}

		final AdMarvelInterstitialAds request = m_adMarvelInterstitial;
		m_amContext.getView().queueEvent(new Runnable() {
			public void run() {
				if(m_adMarvelInterstitial != request) {
					return;
				}
				try {
					// The wrapper is built before cleanUpAfterRequest, which nulls the field this
					// constructor receives.
					AdMarvelInterstitial adMarvelInterstitial = new AdMarvelInterstitial(m_amContext, m_adMarvelInterstitial, m_siteID, sdkAdNetwork, adMarvelAd);

					cleanUpAfterRequest();
					notifyInterstitialRequestSucceeded(adMarvelInterstitial);

				} catch (Exception e) {
                    e.printStackTrace();
                }
			}
		});
	}

	/**
	 * Called only from queued runnables, after the outcome is known and before native code is
	 * notified.
	 */
	protected void cleanUpAfterRequest() {
		m_requestIsActive = false;
		m_adMarvelInterstitial = null;

		abortRequestTimer();
	}

	// Native code callbacks ---------------------------------------------------
	protected native void notifyInterstitialRequestFailed();
	protected native void notifyInterstitialRequestSucceeded(AdMarvelInterstitial interstitial);

	// AM ----------------------------------------------------------------------
	private class AdMarvelInterstitialListenerImpl implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener
	{
		@Override
		public void onRequestInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitial) {
			Log.i(TAG, "Interstitial request has been sent [id="  + m_siteID + "].");
		}

		/**
		 * Logs the SDK's error details and then takes the shared failure path, which is subject to
		 * the active-flag and identity checks.
		 */
		@Override
		public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitial, int errorCode,
				AdMarvelUtils.ErrorReason errorReason) {
			Log.i(TAG, "Failed to receive an interstitial [id="  + m_siteID + "]:");
			Log.i(TAG, "----> sdkAdNetwork: " + sdkAdNetwork);
			Log.i(TAG, "----> siteId:       " + adMarvelInterstitial.getSiteId());
			Log.i(TAG, "----> errorCode:    " + errorCode);
			Log.i(TAG, "----> errorReason:  " + errorReason.toString());

			onInterstitialRequestFailed();
		}

		/**
		 * The SDK object argument is not used; the success path works from the provider's own
		 * field.
		 */
		@Override
		public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitial, AdMarvelAd adMarvelAd) {
			String siteId = adMarvelAd.getSiteId();
			Log.i(TAG, "Interstitial has been fetched successfully [id="  + m_siteID + "]:");
			Log.i(TAG, "------> sdkAdNetwork: " + sdkAdNetwork);
			Log.i(TAG, "------> siteId:       " + siteId);

			onInterstitialRequestSucceeded(sdkAdNetwork, adMarvelAd);
		}

		/**
		 * The launch, click, close and display callbacks are deliberately empty.
		 */
		@Override
		public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds adMarvelInterstitialAds) {
		}

		@Override
		public void onClickInterstitialAd(String url, AdMarvelInterstitialAds adMarvelInterstitialAds) {
		}

		@Override
		public void onCloseInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds) {
		}

		@Override
		public void onInterstitialDisplayed(AdMarvelInterstitialAds adMarvelInterstitialAds) {
		}

		@Override
		public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity adMarvelVideoActivity, AdMarvelInterstitialAds adMarvelInterstitialAds) {

		}
	}
}
