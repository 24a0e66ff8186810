/*
 * Keeps one process-wide instance that, when built, sets up the AdMarvel SDK with a map from ad
 * network to credential string and the main activity of the given ZAdContext. Only the first
 * successful initialize call creates the instance, and instance() returns null until that happens.
 * The constructor runs the AdMarvel setup and then the DFP step, which does nothing.
 */
package com.ixvotix.core;

import android.util.Log;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;

import java.util.HashMap;
import java.util.Map;

public class ZAdThirdPartyContext {
	private static final String TAG = "ZAdThirdPartyContext";

	private static final String INMOBI_APP_ID = "YOUR_INMOBI_APP_ID";
	private static final String HEYZAP_APP_ID = "YOUR_HEYZAP_APP_ID";
	private static final String UNITYADS_APP_ID = "YOUR_UNITYADS_APP_ID";
	private static final String VUNGLE_APP_ID = "YOUR_VUNGLE_APP_ID";
	private static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";
	private static final String CHARTBOOST_APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
	private static final String YUME_SDK_KEY = "YOUR_YUME_SDK_KEY";
	private static final String YUME_SYPPLY_SERVER = "http://plg1.yumenetworks.com";
	private static final String AD_COLONY_APP_ID = "YOUR_AD_COLONY_APP_ID";
	private static final String AD_COLONY_ZONE_ID_TAB = "YOUR_AD_COLONY_ZONE_ID_TAB";
	private static final String AD_COLONY_ZONE_ID_PHONE = "YOUR_AD_COLONY_ZONE_ID_PHONE";
	
  private static ZAdThirdPartyContext m_contextInstance = null; 
  
  /**
   * Creates the instance only when none exists and the context is non-null; a repeat call logs an
   * error and keeps the first instance, so the context cannot be swapped later.
   */
  public static void initialize(ZAdContext context) {
  	if (isInitialized()||(context == null)) {
  		Log.e(TAG, "Context initialization failed.");
  		return;
  	}
    m_contextInstance = new ZAdThirdPartyContext(context);  
    Log.i(TAG, "Context was initialized.");
  }
  
  public static boolean isInitialized() {
    return (m_contextInstance != null);
  }

  /**
   * Callers must check for null, because this returns null until initialize has succeeded.
   */
  public static ZAdThirdPartyContext instance() {
    return (isInitialized() ? m_contextInstance : null);
  }
	
  private final ZAdContext m_context;
  
	public ZAdThirdPartyContext(ZAdContext context) {
		m_context = context;
		
		// Initialize third party contexts
		initializeAdMarvel();
		initializeDfp();
		
		Log.i(TAG, "ZAdThirdPartyContext context was initialized.");
	}

	
	
	/**
	 * A network is added only when every constant it needs is non-empty, and multi-part values are
	 * joined with "|", so a Chartboost id "a" and signature "b" become "a|b".
	 */
	private void initializeAdMarvel() {
		Map<SDKAdNetwork, String> sdkAdNetwork = new HashMap<SDKAdNetwork, String>();
		if (INMOBI_APP_ID.length() > 0) {
			sdkAdNetwork.put(SDKAdNetwork.INMOBI, INMOBI_APP_ID);
		}
		if (HEYZAP_APP_ID.length() > 0) {
			sdkAdNetwork.put(SDKAdNetwork.HEYZAP, HEYZAP_APP_ID);
		}
		if (UNITYADS_APP_ID.length() > 0) {
			sdkAdNetwork.put(SDKAdNetwork.UNITYADS, UNITYADS_APP_ID);
		}
		if (VUNGLE_APP_ID.length() > 0) {
			sdkAdNetwork.put(SDKAdNetwork.VUNGLE, VUNGLE_APP_ID);
		}
		if ((CHARTBOOST_APP_ID.length() > 0) && (CHARTBOOST_APP_SIGNATURE.length() > 0)) {
			sdkAdNetwork.put(SDKAdNetwork.CHARTBOOST, CHARTBOOST_APP_ID + "|" + CHARTBOOST_APP_SIGNATURE);
		}
		if ((YUME_SDK_KEY.length() > 0) && (YUME_SYPPLY_SERVER.length() > 0)) {
			sdkAdNetwork.put(SDKAdNetwork.YUME, YUME_SDK_KEY + "|" + YUME_SYPPLY_SERVER);
		}
		if ((AD_COLONY_APP_ID.length() > 0) && (AD_COLONY_ZONE_ID_TAB.length() > 0) && (AD_COLONY_ZONE_ID_PHONE.length() > 0)) {
		  // The AdColony value has three parts, app version, app id and a zone picked by device
		  // type, so a tablet gets the tablet zone id.
		  String zoneId = (m_context.isTablet()) ? AD_COLONY_ZONE_ID_TAB : AD_COLONY_ZONE_ID_PHONE;
			sdkAdNetwork.put(SDKAdNetwork.ADCOLONY, m_context.getAppVersion() + "|" + AD_COLONY_APP_ID + "|" + zoneId);
		}
		
		// Any exception from AdMarvel setup is printed and swallowed, so the constructor still
		// finishes and isInitialized() reports true even if setup failed.
		try {
			if(m_context.isDebug()) {
				AdMarvelUtils.enableLogging(true);
			}
			AdMarvelUtils.initialize(m_context.getMainActivity(), sdkAdNetwork);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initializeDfp() {
		// do nothing
	}
	

	

	/**
	 * These two hooks only log; subclasses in the same package can override them.
	 */
	protected void onLocationPermissionChanged() {
		Log.d(TAG, "Location permissions were changed.");
	}
	
	protected void onCoppaRestrictionChanged() {
		Log.d(TAG, "Coppa restrictions were changed.");
	}
}
