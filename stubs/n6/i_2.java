// Stand-in for the PlayOn audio-ad kit's ad unit (an ad service, not rebuilt).
package n6;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Becomes ready a moment after it is made (once the kit is set up), shows, and closes when told. */
public class i_2 {
	private static final long READY_DELAY_MS = 500;
	private final j0_2.c_2 listener;
	private boolean ready;
	private boolean showing;

	/** Ad types. */
	public enum g_2 {
		AudioLogoAd
	}

	/** Places on the screen. */
	public enum h_2 {
		TopLeft
	}

	public i_2(Context context, g_2 type, j0_2.c_2 adListener) {
		listener = adListener;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (j0_2.l().isInitialized()) {
					synchronized (i_2.this) {
						ready = true;
					}
					listener.onAvailabilityChanged(true);
				}
			}
		}, READY_DELAY_MS);
	}

	// Where the ad's logo goes: the stand-in shows no view.
	public void D(h_2 position) {
	}

	public void E(h_2 position, int x, int y, int size) {
	}

	/** Whether it is ready to show. */
	public synchronized boolean r() {
		return ready;
	}

	/** Shows it when ready and not already up. */
	public void F() {
		synchronized (this) {
			if (!ready || showing) {
				return;
			}
			showing = true;
		}
		listener.onShow();
	}

	/** Closes it when it is up. */
	public void p() {
		synchronized (this) {
			if (!showing) {
				return;
			}
			showing = false;
		}
		listener.onClose();
	}
}
