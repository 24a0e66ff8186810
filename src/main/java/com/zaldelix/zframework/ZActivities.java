/*
 * Puts an activity's window into sticky immersive full screen and keeps it there. The hide and
 * layout flags are added to the decor view's current flags and applied at once. They are applied
 * again whenever the system reports visibility 0, meaning the bars came back. The same Runnable is
 * returned so the caller can re-apply the flags later.
 */
package com.zaldelix.zframework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;

import com.zaldelix.ctr.OfflineAdsVideoActivity;

public class ZActivities {
	public static final Class<?> VIDEO_ACTIVITY = OfflineAdsVideoActivity.class;
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	static public Runnable makeFullScreen(final Activity finalActivity) {
        int h = finalActivity.getWindow().getDecorView().getSystemUiVisibility();
        // Flags already set on the decor view are kept; this only adds bits and never clears any.
        final int newVisibility = h |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        
       Runnable finalImmersiveRunnable= new Runnable() {

			@Override
			public void run() {
                finalActivity.getWindow().getDecorView().setSystemUiVisibility(newVisibility);
			}
        };
        
        finalImmersiveRunnable.run();
       finalActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener(){
			public void onSystemUiVisibilityChange(int visibility) {
	            if(visibility == 0 && finalImmersiveRunnable != null) {
	                finalImmersiveRunnable.run();
	            }				
			}
       });
       
       return finalImmersiveRunnable;
	}
}
