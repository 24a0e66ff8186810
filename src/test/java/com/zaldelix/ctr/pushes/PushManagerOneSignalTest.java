/*
 * Tests the OneSignal push manager by driving the OneSignal class directly: tags and the enabled
 * state are read from its static fields, and opened notifications are fed through
 * OneSignal.opened. The nested shadow records each engine onNotificationReceived with the first
 * word of its thread name, so "GLThread" marks delivery on the game thread. Delivery is
 * asynchronous, so each check first waits with awaitGameThread for everything queued on the GL
 * view to run. Notifications opened before glInitialisedCallback are held and delivered in order
 * once it is called. The id and type of the last launched push go to the "ZPreferences" shared
 * preferences unless the app was in focus.
 */
package com.zaldelix.ctr.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;

import com.onesignal.OneSignal;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.zaldelix.ctr.CtrApp;
import com.zf.ServiceLocator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import services.ContextProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushManagerOneSignalTest.ShadowPushManagerOneSignal.class)
public class PushManagerOneSignalTest {
	/** What reached the engine's onNotificationReceived, and on which thread ("GLThread" or another). */
	@Implements(PushManagerOneSignal.class)
	public static class ShadowPushManagerOneSignal {
		/**
		 * Synchronized because the GL thread adds to it while the test thread reads it.
		 */
		static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void onNotificationReceived(String json, boolean isAppInForeground) {
			// split(" ")[0] keeps "GLThread" from a name such as "GLThread 12", so expectations do
			// not depend on the thread number.
			received.add(Thread.currentThread().getName().split(" ")[0] + ": " + json + " " + isAppInForeground);
		}
	}

	private CtrApp app;

	@Before
	public void start() throws Exception {
		ShadowPushManagerOneSignal.received.clear();
		// OneSignal.tags is static, so tags from an earlier test would leak into the map equality
		// check.
		OneSignal.tags.clear();
		app = Robolectric.buildActivity(CtrApp.class).setup().get();
		awaitGameThread(); // the start's glInitialisedCallback runs there
	}

	private static void open(boolean appInFocus, String id, String data) throws Exception {
		// A null data string gives a notification with no JSON payload, which reaches the engine
		// as an empty string, as the "GLThread:  true" entry below shows.
		OneSignal.opened(new OSNotificationOpenResult(new OSNotification(appInFocus, id, data == null ? null : new JSONObject(data))));
	}

	/** Waits until the game thread has run everything queued so far. */
	private static void awaitGameThread() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Events run in queue order on the GL thread, so when this marker runs every earlier event
		// has run.
		ServiceLocator.instance().getGLSurfaceView().queueEvent(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static SharedPreferences preferences() {
		return ServiceLocator.instance().getGlobalContext().getSharedPreferences("ZPreferences", Context.MODE_PRIVATE);
	}

	@Test
	public void startedManagerSetsTagsAndHandsAnOpenedNotificationToTheEngine() throws Exception {
		PushManagerInterface manager = ContextProvider.getInstance().getService(PushManagerOneSignal.class);
		manager.setTag("level", "12");
		manager.setTags("{\"box\":\"3\",\"stars\":40}");
		// Values from the JSON object are stored as strings, so the number 40 becomes "40".
		assertEquals(Map.of("level", "12", "box", "3", "stars", "40"), OneSignal.tags);
		manager.enableNotifications(false);
		assertFalse(OneSignal.enabled);
		manager.enableNotifications(true);
		assertTrue(OneSignal.enabled);

		open(false, "push-1", "{\"gift\":1}");
		awaitGameThread();
		// The notification was opened with the app out of focus, so the engine gets false as
		// isAppInForeground.
		assertEquals(List.of("GLThread: {\"gift\":1} false"), ShadowPushManagerOneSignal.received);
		assertEquals("push-1", preferences().getString("LAST_LAUNCHED_PUSH_ID", null));
		// "remote" is the type recorded for a push opened through OneSignal.
		assertEquals("remote", preferences().getString("LAST_LAUNCHED_PUSH_TYPE", null));
	}

	@Test
	public void notificationsOpenedBeforeGlIsReadyWaitAndArriveInOrderAndAFocusedOneIsNotStored() throws Exception {
		GLSurfaceView view = ServiceLocator.instance().getGLSurfaceView();
		// This is a second manager made directly rather than the one ContextProvider holds, so its
		// GL-ready callback has not run yet.
		PushManagerInterface manager = PushManagerFactory.createManager(view);
		manager.initialize(app, app, app.getPreferences(Context.MODE_PRIVATE), view);
		open(false, "early-1", "{\"n\":1}");
		open(true, "early-2", null);
		awaitGameThread();
		// Both opens are held because glInitialisedCallback has not been called on this manager.
		assertTrue(ShadowPushManagerOneSignal.received.isEmpty());
		// early-2 came with the app in focus and was not stored, so the preferences still name
		// early-1.
		assertEquals("early-1", preferences().getString("LAST_LAUNCHED_PUSH_ID", null));

		// Releases the held notifications in arrival order, ahead of the later one.
		manager.glInitialisedCallback();
		open(false, "late", "{}");
		awaitGameThread();
		assertEquals(List.of("GLThread: {\"n\":1} false", "GLThread:  true", "GLThread: {} false"),
				ShadowPushManagerOneSignal.received);
	}
}
