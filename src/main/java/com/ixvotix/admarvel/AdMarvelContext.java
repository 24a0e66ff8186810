/*
 * Keeps one shared context that gives ad code the activity, the CtrView and the RelativeLayout it
 * needs, and starts the AdMarvel SDK with a map of per-network identifiers. initialize must run
 * first. It builds a new context whose constructor starts the SDK. instance() hands the context
 * out only if that start did not throw. The context also holds the device orientation that
 * interstitial close handling reapplies to the activity.
 */
package com.ixvotix.admarvel;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.zaldelix.ctr.CtrPreferences;
import com.zaldelix.ctr.CtrView;
import com.zaldelix.utils.SystemInfo;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelContext
{
	/**
	 * Read by the interstitial close path: Portrait and Landscape set the activity's requested
	 * orientation, and Both leaves it unchanged.
	 */
	public enum	Orientation {
		Portrait,
		Landscape,
		Both
	}
	
	private Orientation m_deviceOrientation;

	protected final static String	TAG = "AdMarvelContext";
	/**
	 * Replaced on every initialize call, so the last call wins.
	 */
	private static AdMarvelContext 	m_contextInstance = null;
	
	public static void initialize(Activity activity, CtrView view, RelativeLayout layout) {
		Log.i(TAG, "AdMarvel context was initialized.");
		m_contextInstance = new AdMarvelContext(activity, view, layout);
	}

	public static boolean isInitialized() {
		return (m_contextInstance != null && m_contextInstance.m_isInitialized);
	}
	
	/**
	 * Returns null, not a partly set up context, when the SDK start failed or initialize was never
	 * called, so callers must check for null or call isInitialized first.
	 */
	public static AdMarvelContext instance() {
		return isInitialized() ? m_contextInstance : null;
	}
	
	private final Activity 			m_activity;
	private final CtrView			m_view;
	private final RelativeLayout	m_layout;
	private boolean					m_isInitialized = false;
	
	private AdMarvelContext(Activity activity, CtrView view, RelativeLayout layout) {
		m_layout = layout;
		m_view = view;
		m_activity = activity;
		
		// Stays Portrait until setDeviceOrientation is called.
		m_deviceOrientation = Orientation.Portrait;

		initializeAdMarvel();
	}
	
	private void initializeAdMarvel() {
	
		// Each network is added only when all of its identifier strings are non-empty, so an empty
		// identifier leaves that network out of the map.
		Map<SDKAdNetwork, String> sdk_parameters = new HashMap<SDKAdNetwork, String>();
		
	    String inmobiAppId = "YOUR_INMOBI_APP_ID";
	    if (inmobiAppId.length() > 0)
	    {
	    	sdk_parameters.put(SDKAdNetwork.INMOBI, inmobiAppId);
	    }
	    
	    String heyZapAppId = "YOUR_HEYZAP_APP_ID";
	    if (heyZapAppId.length() > 0)
	    {
	    	sdk_parameters.put(SDKAdNetwork.HEYZAP, heyZapAppId);
	    }
	    
	    String unityAdsId = "YOUR_UNITYADS_ID";
	    if (unityAdsId.length() > 0)
	    {
	    	sdk_parameters.put(SDKAdNetwork.UNITYADS, unityAdsId);
	    }

	    String vungleAdsId = "YOUR_VUNGLE_APP_ID";
	    if (vungleAdsId.length() > 0)
	    {
	    	sdk_parameters.put(SDKAdNetwork.VUNGLE, vungleAdsId);
	    }

	    String chartboostAppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
	    String chartboostAppId = "YOUR_CHARTBOOST_APP_ID";
	    // Two-part values are joined with "|", signature first and then id.
	    if (chartboostAppSignature.length() > 0 && chartboostAppId.length() > 0)
	    {
	    	sdk_parameters.put(SDKAdNetwork.CHARTBOOST, chartboostAppSignature + "|" + chartboostAppId);
	    }

	    String yumeAppId = "YOUR_YUME_APP_ID";
	    String yumeAppUrl = "http://plg1.yumenetworks.com";
	    if (yumeAppId.length() > 0 && yumeAppUrl.length() > 0)
	    {
		   	sdk_parameters.put(SDKAdNetwork.YUME, yumeAppId + "|" + yumeAppUrl);
	    }

	    String ADCOLONY_APP_ID = "YOUR_ADCOLONY_APP_ID";
	    String ADCOLONY_APP_AD_ID_TABLET = "YOUR_ADCOLONY_TABLET_ZONE_ID";
	    String ADCOLONY_APP_AD_ID_PHONE = "YOUR_ADCOLONY_PHONE_ZONE_ID";
	    
	    if (ADCOLONY_APP_ID.length() > 0 && ADCOLONY_APP_AD_ID_TABLET.length() > 0 && ADCOLONY_APP_AD_ID_PHONE.length() > 0)
	    {
	    	// The zone id is chosen by device class through isTablet, and the value is app
	    	// version, app id and zone id joined by "|".
	    	String ad_id = isTablet() ? ADCOLONY_APP_AD_ID_TABLET : ADCOLONY_APP_AD_ID_PHONE;
	    	sdk_parameters.put(SDKAdNetwork.ADCOLONY, SystemInfo.getAppVersion() + "|" + ADCOLONY_APP_ID + "|" + ad_id);
	    }	    
	    
		// Any exception is caught here, so the constructor never throws, and m_isInitialized stays
		// false.
		try {
			if (isDebug()) {
		    	AdMarvelUtils.enableLogging(true);
		    }
		    AdMarvelUtils.initialize(m_activity, sdk_parameters);
		    
		    // Set only after AdMarvelUtils.initialize returns normally.
		    m_isInitialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final CtrView getView() {
		return m_view;
	}
	
	public final RelativeLayout getLayout() {
		return m_layout;
	}
	
	public final Activity getActivity() {
		return m_activity;
	}

	/**
	 * Builds a new map on each call, which CtrPreferences fills using the activity.
	 */
	public Map<String, Object> getTargetParameters() {
		HashMap<String, Object> targetParams = new HashMap<String, Object>();
		CtrPreferences.getInstance().setTargetParameters(targetParams, m_activity);
		return targetParams;
	}
	
	public static boolean isDebug() {
	    return "release".contains("debug");
	}

	public boolean hasInternetConnection() {
		// A network type above zero counts as connected, and zero or below means no connection.
		return SystemInfo.getNetworkType() > 0;
	}

	public boolean isTablet() {
		return AdMarvelUtils.isTabletDevice(m_activity);
	}
	
	public void setDeviceOrientation(Orientation deviceOrientation) {
		m_deviceOrientation = deviceOrientation;
	}
	
	public Orientation getDeviceOrientation() {
		return m_deviceOrientation;
	}
}
