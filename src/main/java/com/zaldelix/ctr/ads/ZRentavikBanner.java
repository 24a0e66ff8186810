/*
 * Banner ad that keeps the SDK's view inside a private RelativeLayout and moves that container in
 * and out of a host layout supplied through setLayout. showBanner and hideBanner run on the UI
 * thread, resume or pause refresh, and track in m_isShowing whether the container is attached.
 * setZoneId builds a new banner object for another zone and keeps the container's attached state
 * unchanged. The listener only logs events, except that the first shown ad triggers a single
 * hideBanner.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.rentavik.lib.conveniencelayer.RentavikAdSize;
import com.rentavik.lib.conveniencelayer.RentavikBanner;
import com.rentavik.lib.conveniencelayer.RentavikBaseAd;
import com.rentavik.lib.conveniencelayer.IRentavikListener;
import com.rentavik.lib.conveniencelayer.events.AdCacheEvent;
import com.rentavik.lib.conveniencelayer.events.AdClickEvent;
import com.rentavik.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.rentavik.lib.conveniencelayer.events.AdFailEvent;
import com.rentavik.lib.conveniencelayer.events.AdHideEvent;
import com.rentavik.lib.conveniencelayer.events.AdPresentFullscreenEvent;
import com.rentavik.lib.conveniencelayer.events.AdShowEvent;
import com.zaldelix.ctr.L;

public class ZRentavikBanner extends AdBanner {	
	RentavikBanner m_banner = null;
	
	//UI
	RelativeLayout m_layout;
	RelativeLayout.LayoutParams m_layoutParams;

	//State
	boolean m_isShowing = false;
	private boolean m_wasShowing = false;
	/**
	 * Cleared by the first onShow, so the startup hide happens only once per object.
	 */
	private boolean m_startUpCache = true;
    
    //Zone and listener
    String m_currentZone;
    private ZRentavikListener m_listener = new ZRentavikListener();
    
    public ZRentavikBanner(Activity activity) {
    	super(activity);
    	
    	// The same container is passed to every banner this class creates, so attaching and
    	// detaching always work on this one view.
    	m_layout = new RelativeLayout(activity);
    	m_banner = new RentavikBanner(this.activity, RentavikAdSize.BANNER, m_layout, this.params, "RENTAVIK_BANNER_ZONE_ID" , "Banner", 10);
    	m_banner.showAd();
    	
    	m_banner.addRentavikListener(m_listener);
    	// Stored so setZoneId can compare against it. A call with this same id does nothing.
    	m_currentZone = "RENTAVIK_BANNER_ZONE_ID";
    	
    	// Built once and reused each time the container is added back: wrap-content size, centred
    	// horizontally.
    	m_layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	m_layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        m_layoutParams.alignWithParent = true;
    }
    
	@Override
	public void hideBanner()  {
        activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// While no host layout has been set, the whole step is skipped, including
				// pauseRefresh, and m_isShowing keeps its old value.
				if (null != layout) {
					m_banner.pauseRefresh();
					
					// removing banner from layout
					layout.removeView(m_layout);
					
					m_isShowing = false;
				}
			}
		});
    }
	
	@Override
	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}
	
	/**
	 * Any id other than the default constant selects the second zone. For example, "abc" builds a
	 * banner for "RENTAVIK_BANNER_ZONE_ID_2". The string passed in is stored only for the next
	 * comparison.
	 */
	public void setZoneId(final String newCode) {
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {				
				if (!TextUtils.equals(m_currentZone, newCode)) {
					m_currentZone = newCode;
					
					// The container is detached before its children are cleared. It is attached
					// again only if it was showing, so a hidden banner stays hidden with the new
					// ad loaded.
					if (m_isShowing)
						layout.removeView(m_layout);
					
					m_layout.removeAllViews();
					
					if ("RENTAVIK_BANNER_ZONE_ID".equals(newCode)) {
				    	m_banner = new RentavikBanner(activity, RentavikAdSize.BANNER, m_layout, params, "RENTAVIK_BANNER_ZONE_ID" , "Banner", 10);
					}
					else {
				    	m_banner = new RentavikBanner(activity, RentavikAdSize.BANNER, m_layout, params, "RENTAVIK_BANNER_ZONE_ID_2" , "Banner", 10);
					}
				    m_banner.addRentavikListener(m_listener);
				    m_banner.showAd();
				    
					if (m_isShowing)
						layout.addView(m_layout, m_layoutParams);
				}
			}
		});	
	}
	
	@Override
	public void showBanner()  {
        activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (null != layout) {
					
					// Runs on every call, even when already showing, so each showBanner requests
					// an ad and resumes refresh.
					m_banner.showAd();
					m_banner.resumeRefresh();
					
					// A banner that is already showing keeps its place in the layout.
					if (!m_isShowing)
						layout.addView(m_layout, m_layoutParams);
					
					m_isShowing = true;
				}
			}
		});
    }
	
    class ZRentavikListener implements IRentavikListener {
    	@Override
		public void onCache(RentavikBaseAd rentavikBaseAd, AdCacheEvent adCacheEvent) {
    		L.d("ZRentavikListener", "onCache()");
		}

		@Override
		public void onClick(RentavikBaseAd rentavikBaseAd, AdClickEvent adClickEvent) {
    		L.d("ZRentavikListener", "onClick()");
		}

		@Override
		public void onDismissFullscreen(RentavikBaseAd rentavikBaseAd, AdDismissFullscreenEvent adDismissFullscreenEvent) {
    		L.d("ZRentavikListener", "onDismissFullscreen()");
    		
    		if (m_wasShowing) {
    		}
		}

		@Override
		public void onFail(RentavikBaseAd rentavikBaseAd, AdFailEvent adFailEvent) {
    		L.d("ZRentavikListener", "onFail()");
    		if (adFailEvent.wasRequestThrottled())
    		{
    		    //Ad was throttled (the app has made too many ad requests)
				L.d("ZRentavikListener", "Request was throttled");
    		}
		}

		@Override
		public void onHide(RentavikBaseAd rentavikBaseAd, AdHideEvent adHideEvent) {
    		L.d("ZRentavikListener", "onHide()");
		}

		@Override
		public void onPresentFullscreen(RentavikBaseAd rentavikBaseAd, AdPresentFullscreenEvent adPresentFullscreenEvent) {
    		L.d("ZRentavikListener", "onPresentFullscreen()");
    		
    		// Latches to true when the banner was attached at the moment a fullscreen view opened.
    		if (m_isShowing) {
    			m_wasShowing = m_isShowing;
    		}
		}

		@Override
		public void onShow(RentavikBaseAd rentavikBaseAd, AdShowEvent adShowEvent) {
    		L.d("ZRentavikListener", "onShow()");
    		
    		// The first onShow after construction hides the banner, even if showBanner had already
    		// attached it. setZoneId does not reset the flag, so the first ad of a new zone is not
    		// hidden.
    		if (m_startUpCache) {
    			m_startUpCache = false;
    			hideBanner();
    		}
		}
    }

}
