/*
 * Keeps one Rentavik interstitial loaded ahead of time so it can be shown on demand. The
 * constructor sets up the view, starts the first precache and registers the close-button
 * decorators. didPrecacheAd marks an ad as ready, and showVideoBanner displays only a ready ad,
 * then schedules the next precache. planPrecache allows only one pending delayed precache of its
 * own at a time. A display failure, a throttled request or a resume each start precaching again.
 * When the fullscreen ad is dismissed, CtrRenderer.videoBannerFinished is called.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.rentavik.lib.ui.AdSize;
import com.rentavik.lib.ui.RentavikView;
import com.rentavik.lib.ui.IRentavikAdListener;
import com.zaldelix.ctr.CtrRenderer;
import com.zaldelix.ctr.L;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Fullscreen Rentavik interstitial. precached means an ad is ready to show, and available is
 * cleared when a display fails.
 */
public class RentavikInterstitialBanner implements InterstitialBanner, IRentavikAdListener {

	protected ScheduledExecutorService worker;
	
	protected RentavikView banner;
	protected boolean precached = false;
	protected boolean available = true;
	/**
	 * Set only if the constructor ran to the end without an exception; isAvailable returns false
	 * for good if it stays false.
	 */
	protected boolean initiated = false;
	
	protected Activity activity;

	/**
	 * True while a precache posted by planPrecache is waiting to run.
	 */
	boolean precacheProcess = false;
	
	private String TAG = "RentavikInterstitial";
	
	public RentavikInterstitialBanner(Activity pActivity) {
		worker = Executors.newSingleThreadScheduledExecutor();
		activity = pActivity;
        try{
	        banner = new RentavikView(activity);
	        banner.setPublisherId("YOUR_RENTAVIK_PUBLISHER_ID");
	        banner.setZoneId("YOUR_RENTAVIK_INTERSTITIAL_ZONE_ID");
	        banner.setRentavikViewId("InterstitialBanner");
	        banner.setRentavikAdListener(this);
	
        	banner.precacheAd();
        	RentavikDecorator.init(activity);
	        initiated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setZoneId(String zoneId) {
        banner.setZoneId(zoneId);
	}
	
	@Override
	public boolean showVideoBanner() {
		L.i(TAG,"show");
		
		boolean result = false;
		// When no ad is ready, the method returns false and schedules a retry after 10 s. After a
		// successful show, the next precache comes after 30 s.
		if(precached) {
			L.i(TAG, "show-requestad");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					banner.sendRequestForAd();
					// Cleared on the UI thread after the request is sent; the caller gets true at
					// once, without waiting for the ad to appear.
					precached = false;
					planPrecache(30000);
				}});
			result = true;
		} else {
			planPrecache(10000);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Plan caching
	 * @param timeToWaitMS delay before precaching, in milliseconds
	 */
	public void planPrecache(int timeToWaitMS) {
		// Example: two calls to planPrecache(10000) within 10 s post only one precache; the second
		// call returns without doing anything.
		if(!precacheProcess) {
			precacheProcess = true;
			// Posted to the main looper, so the precache runs on the UI thread like the other view
			// calls.
			new Handler(activity.getMainLooper()).postDelayed(new Runnable(){
				@Override
				public void run() {
					banner.precacheAd();
					precacheProcess = false;
				}
			}, timeToWaitMS);
		}
	}
		
	@Override
	public boolean isAvailable() {
		return initiated && available; 
	}
	
	@Override
	public void setLayout(RelativeLayout pLayout) {
		
	}

	@Override
	public void onDestroy() {
		L.i(TAG,"onDestroy");
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				RentavikDecorator.deinit();
				banner.destroy();
			}});
	}

	@Override
	public void onPause() {
		L.i(TAG,"onPause");
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				banner.onHideActivity();
			}});
	}

	@Override
	public void onResume() {
		L.i(TAG,"onResume");
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				banner.onShowActivity();
				// Resume throws away any ready state and precaches again, so showVideoBanner
				// returns false until didPrecacheAd fires once more.
				precached = false;
				available = true;
				banner.precacheAd();
			}});
	}

	@Override
	public void attemptingToLoad(String arg0) {
	}

	@Override
	public void didLoad(String arg0, boolean arg1) {
	}

	@Override
	public void didPrecacheAd(String arg0) {
		available = true;
		precached = true;
	}

	@Override
	public void failedToDisplayAds() {
		L.i("RentavikView","faildToDisplayAds");
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Both flags are cleared, so isAvailable stays false until a later precache
				// succeeds.
				available = false;
				precached = false;
				banner.precacheAd();
			}});
	}

	@Override
	public void failedToLoad(String arg0) {
		L.i("RentavikView","failedToLoad");
	}

	@Override
	public void requestThrottled(int timeToWaitMS) {
		// Waits for the delay the SDK gives before retrying. This retry does not go through the
		// precacheProcess guard.
		new Handler(activity.getMainLooper()).postDelayed(new Runnable(){
			@Override
			public void run() {
				banner.precacheAd();
			}
		}, timeToWaitMS);
	}

	@Override
	public void adNetworkDismissFullScreen(String networkName) {
		L.i("RentavikView","adNetworkDismissFullScreen");
		// Tells the renderer that the video ad has ended once the fullscreen ad is closed.
		CtrRenderer.videoBannerFinished();
	}

	@Override
	public void adNetworkPresentFullScreen(String networkName) {
		L.i("RentavikView","adNetworkPresentFullScreen");
	}

	@Override
	public void adNetworkWasClicked(String arg0) {
	}

	@Override
	public void finishRequestToServer() {
		
	}

	@Override
	public void onCollapse() {
		L.i("RentavikView","onCollapse");
	}

	@Override
	public void onExpand(boolean isFullScreen) {
		L.i("RentavikView","onExpand");
	}

	@Override
	public void onHide() {
		L.i("RentavikView","onHide");
	}

	@Override
	public void onShow() {
		L.i("RentavikView","onShow");
	}

	@Override
	public void startRequestToServer() {
		
	}

	@Override
	public void viewDidChangeSize(AdSize oldSize, AdSize newSize) {
		
	}

}
