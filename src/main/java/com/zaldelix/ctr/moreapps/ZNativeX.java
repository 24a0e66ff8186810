/*
 * Wraps the static NativeX offers library for one Activity. The constructor initialises the
 * library and registers two listeners. Each public method forwards to one NativeX call, and if the
 * library reports it is not initialised it logs the error and returns null, false or nothing.
 * Fetch callbacks are passed on to the native methods. The lifecycle methods toggle m_isDisabled,
 * which allows session retries only between onResume and the next onPause or onDestroy.
 */
package com.zaldelix.ctr.moreapps;

import android.app.Activity;

import com.zaldelix.ctr.L;
import com.zaldelix.nativex.NativeX;
import com.zaldelix.nativex.NotInitializedException;
import com.zaldelix.nativex.offers.IFetchOffersListener;
import com.zaldelix.nativex.offers.Offer;
import com.zaldelix.nativex.offers.QualifiedOffers;
import com.zaldelix.nativex.session.ICreateSessionListener;

public class ZNativeX {
    class NativeXFetchOffersListener implements IFetchOffersListener
    {
        public void qualifiedOffersFetched(QualifiedOffers qualifiedOffers) {	
        	L.d(TAG, "Qualified offers fetched");
        	nativeQualifiedOffersFetched();
        }
        public void offerFetched(Offer offer) {
        	L.d(TAG, "Full Offer fetched");
        	nativeFullOfferFetched();
        }    
    }

    class NativeXCreateSessionListerner implements ICreateSessionListener
    {
    	private int m_retriesCount = 0;
		public void createFailed() {
			// Retry the session while active, at most six times in a row
			if (!m_isDisabled && m_retriesCount <= 5) 
			{
				m_retriesCount++;
				L.w(TAG, "Create session failed... Retry "+m_retriesCount+"...");
				// Retrying means calling onResume, which calls NativeX.onResume again and clears
				// m_isDisabled. The counter is checked before it is raised, so retries are
				// numbered 1 to 6.
				onResume();
			}
		}
		public void createSuccess(String sessionId) 
		{
			// Resetting the counter gives every later run of failures a fresh retry budget.
			m_retriesCount = 0;
			// Only the first successful session after construction starts a full-offer fetch.
			// Later sessions, such as those created on each resume, do not.
			if (m_firstLaunch)
			{
				m_firstLaunch = false;
				fetchFullOffer();
			}
		}
    }
               
    public ZNativeX(Activity activity)
    {
    	// "release" does not contain "debug", so this is false and library logging stays off.
    	final boolean enableDebugLog = "release".contains("debug");    	
    	NativeX.enableLogging(enableDebugLog);
    	NativeX.init(activity, NATIVEX_APP_ID);

        try {
        	NativeX.setCreateSessionListener(new NativeXCreateSessionListerner());
			NativeX.setFetchOffersListener(new NativeXFetchOffersListener());
		} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}    
   	}
    
    public void fetchFullOffer() {
    	try {
    		NativeX.fetchFullOffer();
		} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}        
    }

	public void fetchQualifiedOffers() {
		try {
			NativeX.fetchQualifiedOffers();
		} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}        		  
	}
	
	/**
	 * Returns null when the library is not initialised.
	 */
	public Offer fullOffer() {
		Offer offer = null;
		try {
			offer =  NativeX.fullOffer();
		} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}
		return offer;
	}
	
	public boolean hasIcon(int videoId) {
		try {
    		return NativeX.hasIcon(videoId);
    	} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}
		return false;
	}
    
	public byte[] loadIcon(int videoId) {
		try {
    		return NativeX.loadIcon(videoId);
    	} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}
		return null;
	}

    public void onDestroy()
    {
		L.d(TAG, "destroy");
		// Only sets the flag, so any later createFailed callback stops retrying.
		m_isDisabled = true;
    }

	public void onPause()
    {
		L.d(TAG, "pause");
		try {
			NativeX.onPause();
		} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}    
		// Set after NativeX.onPause, so session failures reported while paused are not retried.
		m_isDisabled = true;
    }

	public void onResume()
    {
		L.d(TAG, "resume");
		try {
			NativeX.onResume();
		} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}
		m_isDisabled = false;
    }
	
	public void openFullOfferUrl() {
		try {
			NativeX.openFullOfferUrl();
		} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}
    }

	
	public QualifiedOffers qualifiedOffers() {
		QualifiedOffers q_offers = null;
		
		try {
			q_offers = NativeX.qualifiedOffers();
		} catch (NotInitializedException e) {
			L.e(TAG, "NativeX is not initialized");
		}
		return q_offers;
	}
	
	/**
	 * These callbacks carry no data. Results are read back through fullOffer() and
	 * qualifiedOffers().
	 */
	native void nativeFullOfferFetched();
	native void nativeQualifiedOffersFetched();

	private static final String TAG = "ZNativeX";
	// NativeX application id (placeholder)
	private static final int NATIVEX_APP_ID = 0;
    /**
     * Starts true, so a session failure before the first onResume is not retried.
     */
    private boolean m_isDisabled = true;
    private boolean m_firstLaunch = true;
}
