/*
 * Interstitial wrapper whose constructor creates the SDK interstitial, attaches a listener and
 * queues a RecacheTask so an ad loads at startup. showVideoBanner tells CtrApp an interstitial is
 * showing, then on the UI thread hides the regular banner and shows the ad. On dismissal the
 * listener queues the next cache and notifies CtrApp and CtrRenderer. On failure it schedules a
 * retry, keeping at most one such retry pending. Every cacheAd call here is posted through
 * runOnUiThread.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.rentavik.lib.conveniencelayer.RentavikBaseAd;
import com.rentavik.lib.conveniencelayer.RentavikInterstitial;
import com.rentavik.lib.conveniencelayer.IRentavikListener;
import com.rentavik.lib.conveniencelayer.events.AdCacheEvent;
import com.rentavik.lib.conveniencelayer.events.AdClickEvent;
import com.rentavik.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.rentavik.lib.conveniencelayer.events.AdFailEvent;
import com.rentavik.lib.conveniencelayer.events.AdHideEvent;
import com.rentavik.lib.conveniencelayer.events.AdPresentFullscreenEvent;
import com.rentavik.lib.conveniencelayer.events.AdShowEvent;
import com.zaldelix.ctr.CtrApp;
import com.zaldelix.ctr.CtrRenderer;
import com.zaldelix.ctr.L;
import com.zaldelix.ctr.threading.ThreadPoolManager;

import java.util.concurrent.ScheduledFuture;

/**
 * Once built, this wraps a single RentavikInterstitial. An ad is shown only when one is already
 * cached.
 */
public class ZRentavikInterstitialBanner implements InterstitialBanner {
	private static final String TAG = "ZRentavikInterstitial";
	
	Activity activity;

    ZRentavikInterstitialListener m_listener;
    RentavikInterstitial m_banner = null;
    
    /**
     * Handle of the retry scheduled by onFail; null until the first failure. Startup and
     * post-dismissal recaches are submitted without it, so they do not block a retry.
     */
    private ScheduledFuture m_recacheFuture = null;
    
    public ZRentavikInterstitialBanner(Activity activity) {
    	this.activity = activity;
    	
    	m_listener = new ZRentavikInterstitialListener();    	
    	// The last argument is false here, while setZoneId passes true.
    	m_banner = new RentavikInterstitial(this.activity, "RENTAVIK_INTERSTITIAL_ZONE_ID" , "InterstitialBanner", false);
    	m_banner.addRentavikListener(m_listener);
    	
    	// Cache on startup.
		ThreadPoolManager.getInstance().submit(new RecacheTask());
    }

    @Override
    public boolean isAvailable() {
        // True from construction on, because m_banner is set in the constructor and setZoneId only
        // replaces it, never clears it.
        return m_banner != null;
    }
    
    @Override
	public void onPause() {
		
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void setLayout(RelativeLayout layout) {
		
	}
	
	@Override
	public void onDestroy() {
		
	}

	/**
	 * The literal "release" does not contain "debug", so the early return is not taken. Each call
	 * replaces the interstitial, even for an unchanged id, unlike the banner's setZoneId.
	 */
	public void setZoneId(final String newCode) {
        // build type check, zone changes are skipped in debug builds
        if ("release".contains("debug"))
        	return;
        
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
		    	// The listener is moved off the old instance so its callbacks no longer reach this
		    	// class. The new instance is cached right away, as RecacheTask would.
		    	m_banner.removeRentavikListener(m_listener);
				m_banner = new RentavikInterstitial(activity, newCode , "InterstitialBanner", true);
				m_banner.addRentavikListener(m_listener);       
				m_banner.cacheAd();
			}
		});	
	}
	
	@Override
	public boolean showVideoBanner() {
		boolean result = false;
		
        // hasCachedAd is checked on the calling thread, and interstitialShow runs there too,
        // before the posted hide and showAd. A false result means nothing was done.
        if (m_banner.hasCachedAd()) {       	
            ((CtrApp)activity).interstitialShow();
            
        	activity.runOnUiThread(new Runnable() {	
    			@Override
    			public void run() {
    				((CtrApp)activity).hideBanner();
    	            m_banner.showAd();     
    			}
    		});	
        	
        	result = true;
        }
        
        return result;
	}
	
    class ZRentavikInterstitialListener implements IRentavikListener {
    	private ZRentavikInterstitialListener() {
    	}

    	@Override
		public void onCache(RentavikBaseAd rentavikBaseAd, AdCacheEvent adCacheEvent) {
            L.i(TAG, "onCache");
		}

		@Override
		public void onClick(RentavikBaseAd rentavikBaseAd, AdClickEvent adClickEvent) {
            L.i(TAG, "onClick");
		}

		@Override
		public void onDismissFullscreen(RentavikBaseAd rentavikBaseAd, AdDismissFullscreenEvent adDismissFullscreenEvent) {
            L.i(TAG, "onDismissFullscreen");
			
            // Start precaching the next ad.
			ThreadPoolManager.getInstance().submit(new RecacheTask());
            
			((CtrApp)activity).interstitialHide();
			// The next cache is queued first; only then are CtrApp and the renderer told that the
			// interstitial ended.
			CtrRenderer.videoBannerFinished();
		}

		@Override
		public void onFail(RentavikBaseAd rentavikBaseAd, AdFailEvent adFailEvent) {
            L.i(TAG, "onFail");
    		
            // If no task is scheduled, or the last one is done, schedule another recache task.
    		if(m_recacheFuture == null || m_recacheFuture.isDone()) {
	            m_recacheFuture = ThreadPoolManager.getInstance().schedule(new RecacheTask(), 1L);
    		}
		}

		@Override
		public void onHide(RentavikBaseAd rentavikBaseAd, AdHideEvent adHideEvent) {
            L.i(TAG, "onHide");
		}

		@Override
		public void onPresentFullscreen(RentavikBaseAd rentavikBaseAd, AdPresentFullscreenEvent adPresentFullscreenEvent) {
            L.i(TAG, "onPresentFullscreen");
		}

		@Override
		public void onShow(RentavikBaseAd rentavikBaseAd, AdShowEvent adShowEvent) {
            L.i(TAG, "onShow");
		}
    }
    
	class RecacheTask implements Runnable {
		private RecacheTask() {
		}

		@Override
		public void run() {
			// The task runs off the UI thread, so cacheAd is posted instead of called directly.
			// m_banner is read when the posted step runs, so after a zone change it caches the new
			// instance.
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	m_banner.cacheAd();
	            }
	        });
		}
	}
}
