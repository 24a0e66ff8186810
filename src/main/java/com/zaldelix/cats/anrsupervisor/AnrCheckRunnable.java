package com.zaldelix.cats.anrsupervisor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs on the supervisor's executor: every interval it posts a check to the looper and reports
 * the looper's thread as blocked when the check has not run within the timeout. stop() asks the
 * loop to end at its next round; resume() takes that back while it still runs, and a run that starts
 * takes back a stop asked before it.
 */
public class AnrCheckRunnable implements Runnable {
	private final Looper mLooper;
	private final Handler mHandler;
	private final long mTimeoutMillis;
	private final long mIntervalMillis;
	private boolean mStopRequested = false;
	private boolean mStopped = true;

	public AnrCheckRunnable(Looper looper, long timeoutMillis, long intervalMillis) {
		mLooper = looper;
		mHandler = new Handler(looper);
		mTimeoutMillis = timeoutMillis;
		mIntervalMillis = intervalMillis;
	}

	@Override
	public void run() {
		synchronized (this) {
			mStopped = false;
			mStopRequested = false;
		}
		Log.d("anr-supervisor", "Supervisor started");
		try {
			while (!endIfStopRequested()) {
				final Object check = new Object();
				final boolean[] checked = { false };
				synchronized (check) {
					mHandler.post(new Runnable() {
						public void run() {
							synchronized (check) {
								checked[0] = true;
								check.notifyAll();
							}
						}
					});
					check.wait(mTimeoutMillis);
					if (!checked[0]) {
						report();
						while (!checked[0]) {
							check.wait();
						}
						Log.d("anr-supervisor", "Thread " + mLooper.getThread().getName() + " is responsive again");
					}
				}
				Thread.sleep(mIntervalMillis);
			}
		} catch (InterruptedException e) {
			stop();
			endIfStopRequested();
		}
		Log.d("anr-supervisor", "Supervisor stopped");
	}

	private void report() {
		Thread thread = mLooper.getThread();
		StringBuilder trace = new StringBuilder("ANR: thread " + thread.getName() + " blocked for "
				+ mTimeoutMillis + " ms:");
		for (StackTraceElement element : thread.getStackTrace()) {
			trace.append("\n\tat ").append(element);
		}
		Log.e("anr-supervisor", trace.toString());
	}

	// Ends the loop under this object's lock, so ANRSupervisor.start sees it either running or
	// stopped, never in between.
	private synchronized boolean endIfStopRequested() {
		if (mStopRequested) {
			mStopRequested = false;
			mStopped = true;
		}
		return mStopped;
	}

	public synchronized boolean isStopped() {
		return mStopped;
	}

	public synchronized void resume() {
		mStopRequested = false;
	}

	public synchronized void stop() {
		mStopRequested = true;
	}
}
