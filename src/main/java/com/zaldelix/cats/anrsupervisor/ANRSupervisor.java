/*
 * Watches the main thread from a background thread. The constructor builds one AnrCheckRunnable
 * bound to the main looper. start either submits it to a single-thread executor or resumes it, and
 * stop forwards to it. A test method can block the main thread on purpose.
 */
package com.zaldelix.cats.anrsupervisor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRSupervisor {
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	public final AnrCheckRunnable mSupervisorRunnable;
	
	public ANRSupervisor() {
		// 4990 - 190 evaluates to 4800, which is passed with 200 as the runnable's two numeric
		// arguments.
		mSupervisorRunnable = new AnrCheckRunnable(Looper.getMainLooper(), 
				4990 - 190, 200);

		Log.d("anr-supervisor", "ANR Supervisor created :).");
	}
	
	public synchronized void generateANROnMainThreadTEST() {
		Handler myHandler = new Handler(Looper.getMainLooper());
		myHandler.post(new Runnable() {
			public void run() {
				Log.d("anr-supervisor", "Sleeping for 60 seconds");
				try {
					// Sleeps on the main thread itself for 60000 ms, so the main looper handles
					// nothing else until the sleep ends; an interrupt skips the finished log.
					Thread.sleep(1000 * 60);
					Log.d("anr-supervisor", "Finished sleeping");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		// This is logged before the sleep starts, because post only queues the runnable.
		Log.d("anr-supervisor", "End of generateANROnMainThreadTEST");
	}
	
	public synchronized void start() {
		// Holding the runnable's monitor keeps the stopped check and the execute-or-resume choice
		// together against other code that locks the same object.
		synchronized(mSupervisorRunnable) {
			Log.d("anr-supervisor", "Starting Supervisor");
			if (mSupervisorRunnable.isStopped()) {
				Log.d("anr-supervisor", "Supervisor runnable is stopped, let's execute");
				executor.execute(mSupervisorRunnable);
			} else {
				Log.d("anr-supervisor", "Supervisor runnable is not stopped, let's resume");
				mSupervisorRunnable.resume();
			}				
		}
	}
	
	public synchronized void stop() {
		mSupervisorRunnable.stop();
	}
}
