/*
 * Registers crash handling in the constructor from a fixed app id, skipping all steps when that id
 * is empty. The native setup's result is stored in breakpadReady, which gates both the later l.a
 * call and the work in shutdown.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.os.Build;

import com.zf.utils.ZLog;

import net.hockeyapp.android.c.d;

public class HockeyApp
{
	private static final String TAG = "HockeyApp";
	
	private static final String appId;
	private boolean breakpadReady = false;
	private Activity activity;
	
	public HockeyApp(Activity mainActivity)
	{
		activity = mainActivity;
		if (!appId.isEmpty()) {
			// d.a is called only on API level 14 or higher.
			if (Build.VERSION.SDK_INT >= 14) {
				d.a(activity, mainActivity.getApplication(), appId);
			}			
			
			c_2.a(activity, appId, new CrashConfig());
			
			b_2.a(activity);
			
			try {
				// A missing native library raises UnsatisfiedLinkError, which is logged and leaves
				// breakpadReady false.
				breakpadReady = setUpBreakpad(b_2.e_3);
			}
			catch (UnsatisfiedLinkError e) {
				ZLog.e(TAG, e.getLocalizedMessage());
			}
			if (breakpadReady) {
				l.a(activity, appId);
			}
		}		
	}
	
	public void onResume()
	{
	}
	
	public void shutdown()
	{		
		// Skipped when native setup failed or never ran.
		if (breakpadReady) {
    		c_2.a(activity, appId);
    	}
	}
	
	private native boolean setUpBreakpad(final String path); 
	
	public class CrashConfig extends d_2
	{
		@Override
		public boolean i ()
		{
			return true;
		}	
	}	
	
	static {
		if ("release".equals("release")) {
		}
		appId = "YOUR_HOCKEYAPP_APP_ID";
	}		
}
