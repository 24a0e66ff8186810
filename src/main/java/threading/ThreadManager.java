package threading;

import android.app.Activity;

import com.zf.ServiceLocator;

/**
 * Runs work on the game thread (the GL view's queue) or on the UI thread (the activity's).
 */
public class ThreadManager {
	public void runOnGameThread(Runnable runnable) {
		ServiceLocator.instance().runOnWorkerThread(runnable);
	}

	public void runOnUiThread(Runnable runnable) {
		Activity activity = ServiceLocator.instance().getActivity();
		activity.runOnUiThread(runnable);
	}
}
