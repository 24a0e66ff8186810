/*
 * Shows a Rentavik banner inside a host RelativeLayout and forwards activity pause, resume and
 * destroy events to the view. Every call on the view is posted with activity.runOnUiThread, so the
 * work runs on the UI thread whatever thread calls in. setLayout has to come before showBanner, or
 * the view requests an ad but is never attached. The visible flag records whether the view is in
 * the layout. Availability is switched on when a server request starts and off when display fails.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.rentavik.lib.ui.AdSize;
import com.rentavik.lib.ui.RentavikView;
import com.rentavik.lib.ui.IRentavikAdListener;


/**
 * Banner ad backed by a RentavikView. It is its own listener, so load outcomes drive the
 * availability flag kept in AdBanner.
 */
public class RentavikBanner extends AdBanner implements IRentavikAdListener {

	private RentavikView banner;
	
	public RentavikBanner(Activity pActivity) {
		super(pActivity);
		
		try {
	        banner = new RentavikView(pActivity);
	        
	        banner.setPublisherId("YOUR_RENTAVIK_PUBLISHER_ID");
	        banner.setZoneId("YOUR_RENTAVIK_BANNER_ZONE_ID");
	        banner.setRentavikViewId("Banner");

	        banner.setRentavikAdListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void setZoneId(String zoneId) {
        banner.setZoneId(zoneId);
	}
	
	/**
	 * Read and written only inside UI-thread runnables, so the show and hide checks never overlap;
	 * it stops the view being added or removed twice.
	 */
	private boolean visible = false;
	
	@Override
	public void showBanner() {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// An ad is requested on every show, even when the view is already attached, so
				// calling showBanner again refreshes the ad.
				banner.sendRequestForAd();
				if(layout != null && !visible) {
					layout.addView(banner, params);
					// Forces a measure pass on the layout, using exact zero width and height,
					// right after the view is added.
					layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), 
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
					visible = true;
				}
			}});
	}

	@Override
	public void hideBanner() {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Called even when nothing is attached, so a hide with no layout still tells the
				// view it is hidden.
				banner.onHideActivity();
				if(layout != null && visible) {
					layout.removeView(banner);
					visible = false;
				}
			}
		});
	}

	
	@Override
	public void setLayout(RelativeLayout pLayout) {
		layout = pLayout;
	}
	

	@Override
	public void onDestroy() {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				banner.destroy();
			}});
	}

	@Override
	public void onPause() {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				banner.onHideActivity();	
			}});
	}

	@Override
	public void onResume() {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Of the lifecycle calls, only resume checks banner for null before using it.
				if(banner != null)
					banner.onShowActivity();
			}});
	}

	
	
	@Override
	public void attemptingToLoad(String adName) {
		
	}
	@Override
	public void startRequestToServer() {
        // Availability turns true as soon as a request goes out, before any ad has loaded.
        setAvailable(true);
	}
	@Override
	public void didLoad(String adName, boolean cached) {
		
	}
	@Override
	public void viewDidChangeSize(AdSize arg0, AdSize arg1) {
		
	}
	@Override
	public void didPrecacheAd(String adName) {
		
	}
	@Override
	public void failedToDisplayAds() {
		// Cleared only on a display failure; failedToLoad leaves availability as it was.
		setAvailable(false);
		
	}
	@Override
	public void failedToLoad(String adName) {
		
	}
	@Override
	public void adNetworkPresentFullScreen(String adName) {
		
	}
	@Override
	public void adNetworkDismissFullScreen(String adName) {
		
	}
	@Override
	public void adNetworkWasClicked(String adName) {
		
	}
	@Override
	public void requestThrottled(int waitMS) {
		
	}
	@Override
	public void finishRequestToServer() {
		
	}
	@Override
	public void onCollapse() {
		
	}
	@Override
	public void onExpand(boolean isFullScreen) {
		
	}
	@Override
	public void onHide() {
		
	}
	@Override
	public void onShow() {
		
	}
}
