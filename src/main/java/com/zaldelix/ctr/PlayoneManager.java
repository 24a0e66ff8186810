/*
 * Bridges an ad SDK's audio-logo ad to native game code. The constructor configures the SDK, and
 * showIconAd builds and positions one ad unit. The listener's show and close events reach native
 * methods on the game thread through sendCallback. setDelegate should run before those events
 * fire, since the native calls get m_delegate as it is then. killAd needs showIconAd to have run
 * first, because m_adUnit stays null until then.
 */
package com.zaldelix.ctr;

import com.zf3.core.ZLog;

import threading.ThreadManager;

import java.util.Timer;
import java.util.TimerTask;

import n6.e0_2;
import n6.i_2;
import n6.j0_2;

import o6.l_2;

import services.ContextProvider;

public class PlayoneManager{

	private static String TAG = "PlayoneManager";
	/**
	 * Opaque native handle, passed back unchanged to the native callbacks; it is 0 until
	 * setDelegate is called.
	 */
	private long m_delegate = 0;
	private i_2 m_adUnit;
	/**
	 * Set when a show is requested and cleared only in onClose, so showIconAd calls are ignored
	 * while an ad is out.
	 */
	private boolean isShowing = false;

	public PlayoneManager()
	{
		j0_2.l().x(l_2.a_2.Debug);
		j0_2.l().v(true);
		j0_2.l().w(false);
		j0_2.l().o(CtrApp.getInstance(), "YOUR_PLAYON_API_KEY");
	}

	public void onGamePause()
	{
		j0_2.l().e();
	}

	public void onGameResume()
	{
		j0_2.l().f();
	}

	private void onAdStarted() {
		// The Runnable reads m_delegate when it runs on the game thread, not when it is queued.
		sendCallback(new Runnable() {
			@Override
			public void run() {
				onAdStartedNative(m_delegate);
			}
		});
	}

	private void onAdClosed() {
		sendCallback(new Runnable() {
			@Override
			public void run() {
				onAdClosedNative(m_delegate);
			}
		});
	}

	private native void onAdStartedNative(long delegate);
	private native void onAdClosedNative(long delegate);
	
	public void setDelegate(long delegate)
	{
		m_delegate = delegate;
	}
	
	public void killAd()
	{
		m_adUnit.p();
	}
	
	public void showIconAd()
	{
		if (isShowing) {
			ZLog.debug(TAG, "Playon already showing");
			return;
		}
		
		ZLog.debug(TAG, "Playon starts showing");
		isShowing = true; 

		j0_2.c_2 listener = new j0_2.c_2() {
			
			@Override
			public void onShow() {
				onAdStarted();
				ZLog.debug(TAG, "Playon onShow");
			}
			
			@Override
			public void onReward(float reward) {
				ZLog.debug(TAG, "Playon onReward: " + reward);
			}
			
			@Override
			public void onAvailabilityChanged(boolean available) {
				ZLog.debug(TAG, "Playon onAvailabilityChanged: " + available);
			}
			
			@Override
			public void onClose() {
				// Clearing the flag here is what lets the next showIconAd call through.
				isShowing = false;
				onAdClosed();
				ZLog.debug(TAG, "Playon onClose");
			}
			
			@Override
			public void onClick() {
				ZLog.debug(TAG, "Playon onClick");
			}

			@Override
			public void onImpression(e0_2 impression) {
				 
			}
		};
		
		m_adUnit = new i_2(CtrApp.getInstance(), i_2.g_2.AudioLogoAd, listener);
		m_adUnit.D(i_2.h_2.TopLeft);
		m_adUnit.E(i_2.h_2.TopLeft, 5, 5, 70);

		// Poll until the ad unit is ready, then show it once.
		final Timer timer = new Timer();
		// The first check runs after 1000 ms and then every 100 ms on the Timer's own thread;
		// cancel stops the polling once the show call is made.
		timer.schedule(new TimerTask() {	
			@Override
			public void run() {
				if (m_adUnit.r()) {
					m_adUnit.F();
					timer.cancel();					
				}
			}
		}, 1000, 100);
	}
	
	private void sendCallback(Runnable callback) {
		ThreadManager threadManager = ContextProvider.getInstance()
				.getService(ThreadManager.class);

		// Without a ThreadManager the event is dropped with a warning rather than run on the
		// calling thread.
		if (threadManager == null) {
			ZLog.warning(TAG,
					"Thread manager is absent! Can't send callbacks.");
			return;
		}

		threadManager.runOnGameThread(callback);
	}
}
