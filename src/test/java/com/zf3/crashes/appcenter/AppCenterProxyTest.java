/*
 * Checks crash reporting as AppCenterProxy starts it on the AppCenter replacement, with
 * ShadowAppCenterProxy replacing the proxy's engine calls. Each engine call is queued as a string,
 * and getLogMessages returns whatever the test put in logs. Setup installs a recording default
 * handler before CtrApp starts and initAppcenter runs, so the handler the proxy installs can chain
 * to it. The queue is cleared between startup and init, so the tests see only entries from init
 * onward.
 */
package com.zf3.crashes.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.zaldelix.ctr.CtrApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Crash reporting as the engine starts it through AppCenterProxy, on the AppCenter replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppCenterProxyTest.ShadowAppCenterProxy.class)
public class AppCenterProxyTest {
	@Implements(AppCenterProxy.class)
	public static class ShadowAppCenterProxy {
		/**
		 * A blocking queue lets tests wait for calls that arrive from another thread; it is static
		 * so the shadow and the tests share it.
		 */
		static final BlockingQueue<String> engine = new LinkedBlockingQueue<String>();
		static volatile String logs;

		@Implementation
		protected void setupCrashHandler(String dumpPath) {
			String thread = Thread.currentThread().getName();
			// Threads whose names start with GLThread are reported as the game thread, so the
			// expected string does not depend on the rest of the name.
			engine.add("setupCrashHandler " + dumpPath + (thread.startsWith("GLThread") ? " on the game thread" : " on " + thread));
		}

		@Implementation
		protected void saveLogs() {
			engine.add("saveLogs");
		}

		@Implementation
		protected String getLogMessages() {
			return logs;
		}

		@Implementation
		protected void cleanupLogs() {
			engine.add("cleanupLogs");
		}
	}

	private final List<String> previousHandler = new ArrayList<String>();
	private Thread.UncaughtExceptionHandler saved;
	private AppCenterProxy proxy;

	@Before
	public void startAndInit() {
		saved = Thread.getDefaultUncaughtExceptionHandler();
		// Records the message plus whether saveLogs was already queued when this handler ran,
		// which shows the order of saving and chaining.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> previousHandler.add(e.getMessage()
				+ (ShadowAppCenterProxy.engine.contains("saveLogs") ? " after saveLogs" : " before saveLogs")));
		Robolectric.buildActivity(CtrApp.class).setup();
		// Drops whatever the activity's startup queued, so the first entry is the one
		// initAppcenter causes.
		ShadowAppCenterProxy.engine.clear();
		proxy = new AppCenterProxy();
		AppCenterProxy.initAppcenter();
	}

	@After
	public void restoreHandler() {
		// Puts back the JVM-wide handler so later tests inherit neither the recording one nor the
		// proxy's.
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	@Test
	public void initStartsCrashReportingAndHandsTheMinidumpFolderToTheEngine() throws InterruptedException {
		assertTrue(AppCenter.isConfigured());
		String folder = proxy.minidumpPath();
		assertTrue(folder.endsWith("/error/minidump"));
		// Polled with a timeout because the call is made on the game thread, not the test thread.
		assertEquals("setupCrashHandler " + folder + " on the game thread", ShadowAppCenterProxy.engine.poll(5, TimeUnit.SECONDS));

		proxy.setUserId("player-1");
		assertEquals("player-1", AppCenter.getUserId());
	}

	@Test
	public void uncaughtExceptionSavesTheEngineLogsThenChainsThePreviousHandler() throws InterruptedException {
		// Waiting for setupCrashHandler shows init has run and removes that entry, so afterwards
		// the queue holds only what the handler adds.
		assertTrue(ShadowAppCenterProxy.engine.poll(5, TimeUnit.SECONDS).startsWith("setupCrashHandler"));
		// Invoked directly rather than by throwing, so the test thread keeps running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		assertEquals("[boom after saveLogs]", previousHandler.toString());
	}

	// The logs latch is static and never reset: this is the one test that counts it down.
	@Test
	public void aReportWaitsForTheEngineLogsAndIsSentWithThemOrWithNoAttachment() throws Exception {
		// Removes the setupCrashHandler entry so the later poll sees cleanupLogs first.
		ShadowAppCenterProxy.engine.poll(5, TimeUnit.SECONDS);
		ShadowAppCenterProxy.logs = "engine log";
		ErrorReport report = new ErrorReport(Thread.currentThread(), new RuntimeException("boom"));
		// The send runs on its own thread because it blocks until the engine logs are ready.
		FutureTask<Boolean> sending = new FutureTask<Boolean>(() -> Crashes.sendErrorReport(report));
		new Thread(sending).start();
		Thread.sleep(300);
		// Still unfinished after 300 ms means the send is waiting for the logs, not merely slow.
		assertFalse(sending.isDone());

		proxy.notifyLogsReady();
		assertTrue(sending.get(5, TimeUnit.SECONDS));
		ErrorAttachmentLog attachment = report.getAttachments().iterator().next();
		assertEquals("log.txt engine log", attachment.getFileName() + " " + attachment.getText());
		assertEquals("cleanupLogs", ShadowAppCenterProxy.engine.poll());

		// The logs are already marked ready, so this send returns at once. An empty log string
		// yields no attachment, and getAttachments stays null rather than empty.
		ShadowAppCenterProxy.logs = "";
		ErrorReport noLogs = new ErrorReport(Thread.currentThread(), new RuntimeException("again"));
		assertTrue(Crashes.sendErrorReport(noLogs));
		assertNull(noLogs.getAttachments());
	}
}
