/*
 * Wraps the Vungle SDK as an interstitial. The constructor starts the SDK and installs a listener
 * whose ad-end callback calls CtrRenderer.videoBannerFinished. showVideoBanner displays an advert
 * only when the SDK reports that a video is available, and returns whether it did. Pause and
 * resume are passed straight to the SDK.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.vungle.sdk.VunglePub;
import com.zaldelix.ctr.CtrRenderer;

public class VungleInterstitialBanner implements InterstitialBanner{
	
	protected Activity activity;
	
	public VungleInterstitialBanner(Activity pActivity) {
		activity = pActivity;
		VunglePub.init(activity, "YOUR_VUNGLE_APP_ID");
		VunglePub.setEventListener(new VunglePub.EventListener () {
			@Override
			public void onVungleView(double startTime, double timeWatched) {		
			}
			
			@Override
			public void onVungleAdStart() {				
			}
			
			@Override
			public void onVungleAdEnd() {
				CtrRenderer.videoBannerFinished();
			}  
		});
	}
	
	@Override
	public boolean showVideoBanner() {
		boolean result = false;

        if(VunglePub.isVideoAvailable()){
        	VunglePub.displayAdvert();
        	result = true;
        }else {
        	result = false;
        }
		
		return result;
	}
	
	@Override
	public boolean isAvailable() {
		// Always true; whether a video is ready is checked only when showVideoBanner is called.
		return true;
	}

	@Override
	public void setLayout(RelativeLayout pLayout) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
		VunglePub.onPause();
	}

	@Override
	public void onResume() {
		VunglePub.onResume();
	}
	

}
