/*
 * Wraps one AdMarvel interstitial for a site id and network, and reports its lifecycle to native
 * code. show checks for a connection and ad availability, then asks the SDK to display on the UI
 * thread while a 3 s timer waits. If the timer fires first, it runs the same close handling as a
 * real close. SDK callbacks arrive in the inner listener, which records launched ad activities so
 * they can be finished on close. Every native notification goes through CtrView.queueEvent. Once
 * closed, the object stays invalid.
 */
package com.ixvotix.admarvel.interstitial;

import android.content.pm.ActivityInfo;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelInterstitialAds.AdMarvelInterstitialAdListener;
import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.ixvotix.admarvel.AdMarvelContext;

import java.util.Timer;
import java.util.TimerTask;

public class AdMarvelInterstitial
{
	/**
	 * In milliseconds. It bounds how long displayInterstitial may take before the ad is treated as
	 * closed.
	 */
	protected static final long	DISPLAY_TIMER_TIMEOUT = 3000;
	
	protected static final String			TAG = "AdMarvelInterstitial";
	protected final 	   String 			m_siteID;
	protected final 	   AdMarvelContext  m_amContext;
	protected 			   Timer 			m_displayTimer;
	/**
	 * Cleared by onInterstitialClosed and never set again, so isValid stays false for this object
	 * afterwards.
	 */
	protected 			   boolean			m_isValid = true;
	protected              AdMarvelInterstitialAds 				m_adMarvelInterstitialAds;
	protected 		 	   AdMarvelInterstitialListenerImpl 	m_adMarvelInterstitialAdsListener;
	protected              SDKAdNetwork 						m_SDKAdNetwork;
	protected              AdMarvelAd 							m_adMarvelAd;
	
	public AdMarvelInterstitial(AdMarvelContext amContext, AdMarvelInterstitialAds adMarvelInterstitialAds, String siteID, SDKAdNetwork sdkNetwork, AdMarvelAd adMarvelAd) {
		m_adMarvelInterstitialAds = adMarvelInterstitialAds;
		m_adMarvelInterstitialAdsListener = new AdMarvelInterstitialListenerImpl();
		// Registering here sends the SDK callbacks for this ads object to this wrapper's listener.
		m_adMarvelInterstitialAds.setListener(m_adMarvelInterstitialAdsListener);
		
		m_amContext = amContext;
		m_siteID = siteID;
		m_SDKAdNetwork = sdkNetwork;
		m_adMarvelAd = adMarvelAd;
	}

	private void abortDisplayTimer() {
		if (m_displayTimer != null) {
			m_displayTimer.cancel();
			m_displayTimer = null;
		}
	}

	/**
	 * Cancels any pending timer first, so at most one is live. On expiry the timer thread calls
	 * the close callback with null, which runs the full close path.
	 */
	private void rescheduleDisplayTimer() {
		abortDisplayTimer();
		
		m_displayTimer = new Timer();
		m_displayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.w(TAG, "Time limit exceeded to display interstitial");
				m_adMarvelInterstitialAdsListener.onCloseInterstitialAd(null);
			}
		}, DISPLAY_TIMER_TIMEOUT);
	}
	
	public boolean isValid() {
		return m_isValid && m_adMarvelInterstitialAds.isInterstitialAdAvailable();
	}
	
	/**
	 * Returns true once the display is posted to the UI thread, not when the ad appears. An
	 * exception from displayInterstitial is handled later through onInterstitialShowError.
	 */
	protected boolean show() {
		boolean interstitialShowed = false;

		if (!m_amContext.hasInternetConnection()) {
			Log.w(TAG, "Tried to show interstitial [id=" + m_siteID + "], but there is no internet connection.");
		} else if (!isValid()) {
			Log.w(TAG, "Tried to show interstitial [id=" + m_siteID + "], but it is no longer valid.");
		} else {
			Log.i(TAG, "Showing interstitial [id=" + m_siteID + "]...");

			m_amContext.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Started before the display call, so a display call that does not return
						// within the timeout still leads to a close.
						rescheduleDisplayTimer();
						m_adMarvelInterstitialAds.displayInterstitial(m_amContext.getActivity(), m_SDKAdNetwork, m_siteID, m_adMarvelAd);
						// Reached only if displayInterstitial returned without throwing, which
						// also cancels the timer.
						onInterstitialWillShow();
					} catch (Exception e) {
						onInterstitialShowError();
						e.printStackTrace();
					}
				}
			});

			interstitialShowed = true;
		}
		
		return interstitialShowed;
	}

	/**
	 * Treats a failed display as a close, so the native side still gets its closed notification.
	 */
	protected void onInterstitialShowError() {
		abortDisplayTimer();
		onInterstitialClosed();
	}
	
	protected void onInterstitialWillShow() {
		abortDisplayTimer();

		m_amContext.getView().queueEvent(new Runnable() {
			public void run() {
				notifyInterstitialWillBeShown();
			}
		});
	}

	/**
	 * Marks the object invalid, reapplies the stored orientation on the UI thread, and tells
	 * native code the ad closed with true.
	 */
	protected void	onInterstitialClosed() {
		m_isValid = false;
		
		m_amContext.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					switch (m_amContext.getDeviceOrientation()) {
						case Portrait:
							m_amContext.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case Landscape:
							m_amContext.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
							break;
						case Both:
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		m_amContext.getView().queueEvent(new Runnable() {
			public void run() {
				notifyInterstitialWasClosed(true);
			}
		});
	}
	
	protected void	onInterstitialPressed() {
		m_amContext.getView().queueEvent(new Runnable() {
			public void run() {
				notifyInterstitialWasPressed();
			}
		});
	}

    /**
     * These three are reached only through CtrView.queueEvent runnables.
     */
    protected native void notifyInterstitialWillBeShown();
    protected native void notifyInterstitialWasPressed();
    protected native void notifyInterstitialWasClosed(boolean p_closed);
    
	private class AdMarvelInterstitialListenerImpl implements AdMarvelInterstitialAdListener 
	{
		/**
		 * Kept so that a close can finish the ad activities, and reset to null after they are
		 * finished.
		 */
		private AdMarvelActivity				m_adMarvelActivity = null;
		private AdMarvelVideoActivity			m_adMarvelVideoActivity = null;
		
		@Override
		public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity adMarvelVideoActivity, AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "AdMarvel video activity has been launched [id=" + m_siteID + "].");
			m_adMarvelVideoActivity = adMarvelVideoActivity;
		}

		@Override
		public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "AdMarvel activity has been launched [id=" + m_siteID + "]." );
		    m_adMarvelActivity = adMarvelActivity;
		}

		@Override
		public void onClickInterstitialAd(String s, AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "Interstitial [id=" + m_siteID + "] has been clicked.");
			Log.i(TAG, "----> Click url: '" + s + "'.");
			
		    onInterstitialPressed();
		}

		@Override
		public void onCloseInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "Interstitial was closed [id=" + m_siteID + "].");
			
			try {
				if (m_adMarvelActivity != null) {
					m_adMarvelActivity.finish();
					m_adMarvelActivity = null;
				}
				
				if (m_adMarvelVideoActivity != null) {
					m_adMarvelVideoActivity.finish();
					m_adMarvelVideoActivity = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		    onInterstitialClosed();
		}

		/**
		 * No action is taken on failures, receipts or requests. Availability is checked directly
		 * in isValid.
		 */
		@Override
		public void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds, int failedCount, ErrorReason errorReason) {
		}

		@Override
		public void onInterstitialDisplayed(AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "Interstitial has been displayed [id=" + m_siteID + "].");
		}

		@Override
		public void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds, AdMarvelAd adMarvelAd) {
		}

		@Override
		public void onRequestInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds) {
		}
	}
}
