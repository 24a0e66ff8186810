/*
 * Drives ANRSupervisor on Robolectric's main looper. Letting the main looper run or not decides
 * whether the supervisor's posted check can run, which imitates a responsive or a blocked main
 * thread. The test then checks the ANR error log, the recovery log, and how stop and start
 * interact while the loop is running and after it has ended.
 */
package com.zaldelix.cats.anrsupervisor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.zaldelix.ctr.CtrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ANRSupervisorTest {
	/** Waits up to 10 s for the condition, the main thread running its messages or not. */
	private static boolean within10s(boolean mainRuns, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms until the condition holds, and returns false if it has not held after
		// 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Running the main looper's messages lets the check posted by AnrCheckRunnable run;
			// skipping it leaves that check waiting, so the main thread looks blocked.
			if (mainRuns) ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	private static boolean logged(int level, String text) {
		// Matches both the log level and a substring of messages under the "anr-supervisor" tag.
		return ShadowLog.getLogsForTag("anr-supervisor").stream().anyMatch(l -> l.type == level && l.msg.contains(text));
	}

	@Test
	public void aBlockedMainThreadIsReportedUntilStoppedAndStartingAgainResumes() throws InterruptedException {
		// Creates the activity so that ServiceLocator and the main looper are set up before the
		// supervisor starts.
		Robolectric.buildActivity(CtrApp.class).setup();
		ANRSupervisor supervisor = new ANRSupervisor();
		// a stop asked while stopped does not end the run that the next start begins
		supervisor.stop();
		// AnrCheckRunnable.run clears a stop requested before it started, so the loop must keep
		// going.
		supervisor.start();
		assertTrue(within10s(true, () -> !supervisor.mSupervisorRunnable.isStopped()));
		assertFalse(logged(Log.ERROR, "ANR"));

		// the test holds the main thread: its messages wait
		assertTrue(within10s(false, () -> logged(Log.ERROR, "blocked for 4800 ms")));
		// Idling lets the check run, which wakes the supervisor's inner wait and logs that the
		// thread is responsive again.
		assertTrue(within10s(true, () -> logged(Log.DEBUG, "responsive again")));

		supervisor.stop();
		// Starting right after a stop, before the loop reaches its next round, must leave the loop
		// running.
		supervisor.start();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertFalse(supervisor.mSupervisorRunnable.isStopped());

		supervisor.stop();
		// The stop takes effect at the loop's next round, which may follow a check wait and an
		// interval sleep, hence the polling.
		assertTrue(within10s(true, () -> supervisor.mSupervisorRunnable.isStopped()));
		supervisor.start();
		// After the loop has fully ended, start must begin a new run.
		assertTrue(within10s(true, () -> !supervisor.mSupervisorRunnable.isStopped()));
		supervisor.stop();
		assertTrue(within10s(true, () -> supervisor.mSupervisorRunnable.isStopped()));
	}
}
