/*
 * Drives the YuMe video SDK through YumeInterface and shows its ads by starting the YumeView
 * activity. The SDK is set up only on API levels above 7. initiated is set there even when
 * initYuMeSDK fails. Every SDK call here checks initiated first. showVideoBanner launches the
 * activity only when isAvailable holds, and then records showed. gameViewChanged pauses the ad
 * download during play and resumes it in menus while no ad is ready.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zaldelix.ctr.CtrPreferences;
import com.zaldelix.ctr.L;

public class YumeVideoBanner implements InterstitialBanner, CtrPreferences.GameViewChangedListener {
	
	private Activity activity;
	private String TAG = "YumeVideo";
	
	private YumeInterface yumeSDKInterface;
	private boolean initiated = false;
	private boolean once = false;
	private boolean showed = false;
	
	public YumeVideoBanner(Activity pActivity) {
		activity = pActivity;
		if (Build.VERSION.SDK_INT > 7) {
		    yumeSDKInterface = YumeInterface.getYuMeSDKInterface();
		    yumeSDKInterface.setHomeView(activity);
		    boolean success = yumeSDKInterface.initYuMeSDK();
		    if (success) {
		        Log.i(TAG,"YuMe SDK Initialized Successfully");
		        yumeSDKInterface.prefetchAd();
		    } else {
		            Log.e(TAG, "Error Initializing YuMe SDK");
		    }
		    initiated = true;
    	} 
	}
	
	@Override
	public boolean isAvailable() {
		// Since once is never set to true, the first term is always true and showed does not stop
		// repeat shows. initiated is tested before isAdReady, so on API level 7 and below the
		// interface, which was never set, is not used.
		return !(once && showed) && initiated && yumeSDKInterface.isAdReady();
	}

	@Override
	public boolean showVideoBanner() {
		boolean result = false;
		if(isAvailable()) {
			L.i("Yume","Showing banner");
			Intent i=new Intent(activity, YumeView.class);
			activity.startActivity(i);
			result = true;
			showed = true;
		} else {
			L.i("Yume","Failed to show banner");
			result = false;
		}
		
		return result;
	}	

	@Override
	public void setLayout(RelativeLayout pLayout) {
	}

	@Override
	public void onDestroy() {
		if(initiated) {
			yumeSDKInterface.deInitYuMeSDK();
			yumeSDKInterface.cleanUp();
		}
	}

	@Override
	public void onPause() {
		if(initiated) {
			
		}

	}

	@Override
	public void onResume() {
		if(initiated) {
			
		}
		
	}

	@Override
	public void gameViewChanged(CtrPreferences.GameView gv) {
		// Downloads are switched only while no ad is ready; once an ad is ready, view changes are
		// ignored.
		if(initiated && !yumeSDKInterface.isAdReady()) {
			switch(gv) {
			case GAME:
				yumeSDKInterface.pauseDownload();
				break;
			case MENU:
				yumeSDKInterface.resumeDownload();
				break;
			default:
				break;
			}
		}
	}

}
