// Stand-in for the PlayOn audio-ad kit's entry point (an ad service, not rebuilt).
package n6;

import android.content.Context;

import o6.l_2;

/** Keeps whether the kit is set up and whether the game is paused. */
public class j0_2 {
	private static final j0_2 instance = new j0_2();
	private String apiKey;
	private boolean paused;

	/** An ad unit's listener. */
	public interface c_2 {
		void onShow();

		void onReward(float reward);

		void onAvailabilityChanged(boolean available);

		void onClose();

		void onClick();

		void onImpression(e0_2 impression);
	}

	public static j0_2 l() {
		return instance;
	}

	// The log level and the two flags are settings of the kit that the stand-in has no use for.
	public void x(l_2.a_2 logLevel) {
	}

	public void v(boolean flag) {
	}

	public void w(boolean flag) {
	}

	/** Sets the kit up with the app's key. */
	public synchronized void o(Context context, String key) {
		apiKey = key;
	}

	public synchronized boolean isInitialized() {
		return apiKey != null;
	}

	/** The game paused. */
	public synchronized void e() {
		paused = true;
	}

	/** The game resumed. */
	public synchronized void f() {
		paused = false;
	}

	public synchronized boolean isPaused() {
		return paused;
	}
}
