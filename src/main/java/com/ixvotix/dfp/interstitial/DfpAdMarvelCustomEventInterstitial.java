/*
 * Adapts AdMarvel interstitials to Google Mobile Ads custom event mediation for DFP.
 * requestInterstitialAd checks the shared ZAdContext and a debug switch, reads partner and site
 * IDs from the JSON server parameter, sets the debug loading flag and moves the actual request
 * onto the ad thread. An inner AdMarvel listener stores the received network and ad for
 * showInterstitial and relays load, failure, click, open and close to the Google listener. Every
 * relay is posted to the UI thread through the main activity, and the report methods clear the
 * loading flag first.
 */
package com.ixvotix.dfp.interstitial;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelInterstitialAds.AdMarvelInterstitialAdListener;
import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ixvotix.admarvel.AdMarvelHelper;
import com.ixvotix.admarvel.debug.AdMarvelDebugSettings;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.ZAdTypes.AdFormat;
import com.ixvotix.dfp.DfpUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DfpAdMarvelCustomEventInterstitial 
	implements CustomEventInterstitial {

  
  private static final String TAG = "DfpAdMarvelInterstitial";
  
  private static final String TABLET_SITE_ID = "tabletSiteId";
  private static final String PHONE_SITE_ID = "phoneSiteId";
  private static final String PARTNER_ID = "partnerId";

  private AdMarvelInterstitialAds m_adMarvelInterstitial = null;
  private String m_siteID = null;
  private String m_partnerID = null;
  
  private ZAdContext	       m_zAdContext = null;
	private final AdMarvelDebugSettings m_debugSettings = AdMarvelDebugSettings.instance(); 

  private CustomEventInterstitialListener m_listener = null;
  
  /**
   * Filled in by onReceiveInterstitialAd together with m_adMarvelAd; showInterstitial passes both
   * to AdMarvel.
   */
  private SDKAdNetwork m_sdkAdNetwork = null;
  private AdMarvelAd m_adMarvelAd = null;

  /**
   * Set when AdMarvel launches its activity, so onClose can finish it.
   */
  private AdMarvelActivity m_adMarvelActivity = null;
  
  
  
  
	public DfpAdMarvelCustomEventInterstitial() {
	}	

  @Override
  public void requestInterstitialAd(Context context,
      CustomEventInterstitialListener listener, String serverParameter,
      MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
  	
  	m_listener = listener;
  	
  	// The context is fetched on each request; later steps need it for the main activity, the
  	// device type and the ad thread.
  	m_zAdContext = ZAdContext.instance();
  	if(m_zAdContext == null) {
  		Log.e(TAG, "ZAdContext is null.");
  		// No context to post to the UI thread, so report directly
  		m_listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
  		return;
  	}
  	
  	// A format disabled in debug settings is reported as an internal error rather than no fill.
  	if (!m_debugSettings.isFormatEnabled(AdFormat.InterstitialAd)) {
  		Log.w(TAG, "AdMarvel is disabled by debug option.");
  	  reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return ;
  	}
		
	  try {
      parseServerParams(serverParameter);
    } catch (JSONException e) {
      Log.e(TAG, "Can't parse server params.");
      // Unparseable and invalid server parameters are both reported as network errors.
      reportFailedRequest(AdRequest.ERROR_CODE_NETWORK_ERROR);
      return;
    }
	  
	  if (!isIdsValid()) {
      Log.e(TAG, "Server params are not valid.");
      reportFailedRequest(AdRequest.ERROR_CODE_NETWORK_ERROR);
      return;
	  }
	  
		// The loading flag is set only once validation has passed; both report methods clear it.
		m_debugSettings.setFormatLoading(AdFormat.InterstitialAd, true);
	  // Each request builds a new AdMarvelInterstitialAds on the ad thread, replacing any earlier
	  // one.
	  m_zAdContext.runOnAdThread(new Runnable() {
      @Override
      public void run() {
        internalRequest();
      }
    });
  }

  @Override
  public void showInterstitial() {	   
	  // With no loaded ad this returns without calling the listener at all.
	  if ((m_adMarvelInterstitial == null) || !m_adMarvelInterstitial.isInterstitialAdAvailable()) {
	  	return;
	  }

	  // A true result means the ad is shown, and its close arrives later through
	  // onCloseInterstitialAd. A false result is handled as an immediate close so the listener
	  // still gets onAdClosed.
	  if (m_adMarvelInterstitial.displayInterstitial(m_zAdContext.getMainActivity(), 		
				m_sdkAdNetwork, m_siteID, m_adMarvelAd)) {
	  	return;
	  }
		  	
		Log.e(TAG, "Interstitial wasn't shown - call to AdMarvel returned 'false'.");
  	onClose();
  }

  @Override
  public void onDestroy() {
  	Log.i(TAG, "clean up");
  	m_adMarvelAd = null;

  	// The AdMarvel listener is cleared before the reference is dropped, so this object stops
  	// receiving its callbacks.
  	if(m_adMarvelInterstitial != null) {
			m_adMarvelInterstitial.setListener(null);  	  
  	}
  	m_adMarvelInterstitial = null;
  }

  @Override
  public void onPause() {   
  }

  @Override
  public void onResume() {   
  }

  
  
  
  
  
  /**
   * The flag is cleared on the calling thread, while the listener call is posted to the UI thread,
   * whether the caller is the request path, the ad thread or an AdMarvel callback.
   */
  private void reportFailedRequest(final int errorCode) {
  	m_debugSettings.setFormatLoading(AdFormat.InterstitialAd, false);
  	m_zAdContext.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
	      m_listener.onAdFailedToLoad(errorCode);
			}
  	});
  }
  
  private void reportSuccessfulRequest() {
  	m_debugSettings.setFormatLoading(AdFormat.InterstitialAd, false);
  	m_zAdContext.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
	      m_listener.onAdLoaded();
			}
  	});
  }
  

  	
  
	/**
	 * Expects a JSON object such as {"partnerId":"p","phoneSiteId":"a","tabletSiteId":"b"}; on a
	 * tablet this yields partner "p" and site "b". Input that is not a JSON object throws
	 * JSONException.
	 */
	private void parseServerParams(String serverParameter) throws JSONException {
		// JSON parsing 
		JSONTokener tokener = new JSONTokener(serverParameter);
		JSONObject jsonObject = new JSONObject(tokener);

		String partnerID = DfpUtils.getJsonValue(jsonObject, PARTNER_ID, String.class);
		String phoneSiteID = DfpUtils.getJsonValue(jsonObject, PHONE_SITE_ID, String.class);
		String tabletSiteID = DfpUtils.getJsonValue(jsonObject, TABLET_SITE_ID, String.class);

		m_partnerID = partnerID;
		// Only the site ID for the current device type is kept.
		m_siteID = m_zAdContext.isTablet() ? tabletSiteID : phoneSiteID;
	}

	/**
	 * Both IDs must be non-null and non-empty. Because the site ID is checked after the device
	 * choice, a missing ID for the other device type does not fail.
	 */
	private boolean isIdsValid() {
		return (m_partnerID != null) && !m_partnerID.isEmpty() &&
				(m_siteID != null) && !m_siteID.isEmpty();
	}

	
	private void internalRequest() {
		m_adMarvelInterstitial = new AdMarvelInterstitialAds(m_zAdContext.getMainActivity());
		m_adMarvelInterstitial.setListener(new DfpAdMarvelInterstitialAdListener());

		// Failures in building target parameters or in the request itself are reported as internal
		// errors.
		try {
			Map targetParameter = AdMarvelHelper.getTargetParameters(m_zAdContext);
			Log.i(TAG, "Requesting new interstitial [id=" + m_siteID + "]:");
			Log.i(TAG, "----> target params: " + targetParameter.toString());
			
			m_adMarvelInterstitial.requestNewInterstitialAd(m_zAdContext.getMainActivity(), targetParameter, m_partnerID, m_siteID);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Can't request interstitial.");
      reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
		}
	}
	
	
  private void onClose() {
  		Log.i(TAG, "Interstitial was closed [id=" + m_siteID + "].");
  		// Finishing the AdMarvel activity is wrapped so that a failure there still lets onAdClosed
  		// be posted. Nulling the reference keeps a second close from finishing it again.
  		try {
  			if (m_adMarvelActivity != null) {
  				m_adMarvelActivity.finish();
  				m_adMarvelActivity = null;
  			}
  		} catch (Exception e) {
        e.printStackTrace();
      }
  		
  		
    	m_zAdContext.getMainActivity().runOnUiThread(new Runnable() {
  			@Override
  			public void run() {
  	      m_listener.onAdClosed();
  			}
    	});
  }
  
  
	private class DfpAdMarvelInterstitialAdListener implements AdMarvelInterstitialAdListener {

		@Override
		public void onRequestInterstitialAd(
				AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "Interstitial requested [id=" + m_siteID + "].");
		}

		@Override
		public void onReceiveInterstitialAd(
				SDKAdNetwork sdkAdNetwork,
				AdMarvelInterstitialAds adMarvelInterstitialAds,
				AdMarvelAd adMarvelAd) {
			Log.i(TAG, "Interstitial has been fetched successfully");				
			// The network and ad are stored before success is reported, so a show call made after
			// onAdLoaded can use them.
			m_sdkAdNetwork = sdkAdNetwork;
			m_adMarvelAd = adMarvelAd;

			Log.i(TAG, "------> sdkAdNetwork: " + sdkAdNetwork);				
			Log.i(TAG, "------> siteId:       " + m_adMarvelAd.getSiteId());				
			reportSuccessfulRequest();
		}

		@Override
		public void onFailedToReceiveInterstitialAd(
				SDKAdNetwork sdkAdNetwork,
				AdMarvelInterstitialAds adMarvelInterstitialAds, 
				int errorCode, 
				ErrorReason errorReason) {
			Log.i(TAG, "Failed to receive an interstitial");
			Log.i(TAG, "----> sdkAdNetwork: " + sdkAdNetwork);				
			Log.i(TAG, "----> siteId:       " + m_siteID);				
			Log.i(TAG, "----> errorCode:    " + errorCode);				
			Log.i(TAG, "----> errorReason:  " + errorReason.toString());				
      // Every AdMarvel failure maps to NO_FILL; its code and reason are only logged.
      reportFailedRequest(AdRequest.ERROR_CODE_NO_FILL);
		}

		@Override
		public void onCloseInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds) {
			onClose();
		}

		@Override
		public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity,
				AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "AdMarvel activity has been launched [id=" + m_siteID + "].");
			m_adMarvelActivity = adMarvelActivity; 
		}

		@Override
		public void onClickInterstitialAd(String adMarvelClick,
				AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "Interstitial [id=" + m_siteID + "] has been clicked.");
	  	m_zAdContext.getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_listener.onAdClicked();
				}
	  	});
		}

		@Override
		public void onInterstitialDisplayed(AdMarvelInterstitialAds adMarvelInterstitialAds) {
			Log.i(TAG, "Interstitial has been displayed [id=" + m_siteID + "].");
	  	m_zAdContext.getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_listener.onAdOpened();
				}
	  	});
		}
	}
}
