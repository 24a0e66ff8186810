/*
 * Static holder that links an activity's lifecycle to a single instance obtained from
 * b.a(context). onCreate fetches the instance and registers a listener. onPause and onResume pass
 * the activity on to it. When it reports that the app is done, the listener asks the remembered
 * CtrApp activity to finish. Calling disable() after onCreate clears the instance and sets a flag
 * that reduces all three lifecycle calls to logging.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.content.Context;

import com.IQzone.postitial.b;
import com.IQzone.postitial.launcher.g;
import com.zaldelix.ctr.CtrApp;
import com.zaldelix.ctr.L;

public class ZMoPubPostitialBanner {
	private static final String TAG = "ZMoPubPostitialBanner";
	
	private static b m_postitial = null;
	private static CtrApp m_activity = null;
	/**
	 * Set only when disable() runs while an instance exists; nothing here sets it back to false.
	 */
	private static boolean m_isDisabled = false;

	public static void disable() {
		if (m_postitial != null) {
			m_postitial = null;
			m_isDisabled = true;
		}
	}
	
	public static boolean isDisabled() {
		return m_isDisabled;
	}
	
	public static void onCreate(Context context) {
		if (!m_isDisabled) {
			m_postitial = b.a(context);
			
			m_postitial.a(new ZMoPubOnAppDoneListener());
			
			L.d(TAG, "initialized");
		}
		else {
			L.d(TAG, "onCreate: ads disabled");
		}
	}
	
	public static void onPause(Activity activity) {
		if (m_isDisabled) {
			L.d(TAG, "onPause: ads disabled");
			return;
		}
		
		if (m_postitial != null) {
			// Only the first CtrApp passed in is remembered. A non-CtrApp activity leaves the
			// field null, so a later call can still fill it.
			if (m_activity == null)
				m_activity = (activity instanceof CtrApp) ? (CtrApp)activity : null;
			
			m_postitial.b().b(activity);
			
			L.d(TAG, "paused");
		}
		else {
			L.w(TAG, "resumed before initialized");
		}
	}
	
	public static void onResume(Activity activity) {
		if (m_isDisabled) {
			L.d(TAG, "onResume: ads disabled");
			return;
		}
		
		if (m_postitial != null) {
			if (m_activity == null)
				m_activity = (activity instanceof CtrApp) ? (CtrApp)activity : null;
			
			m_postitial.b().a(activity);
			
			L.d(TAG, "resumed");
		}
		else {
			L.w(TAG, "paused before initialized");
		}
	}
	
	static class ZMoPubOnAppDoneListener implements g {
	    @Override
	    public void onAppDone() {
	    	L.d(TAG, "Destroying app");

	    	// If onPause or onResume never saw a CtrApp, the done signal is only logged.
	    	if (m_activity != null)
	    		m_activity.tryFinish();
	    }
	}
}
