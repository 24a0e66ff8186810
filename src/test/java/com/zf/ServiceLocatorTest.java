/*
 * Checks that ServiceLocator, once the app is started, returns the activity, its context, the GL
 * view and that view's parent layout. It also checks that work given to runOnWorkerThread runs on
 * the GL thread, which is not the test thread.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.zaldelix.ctr.CtrApp;
import com.zaldelix.zframework.ShadowZRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {
	@Test
	public void holdsTheGameAndRunsWorkOnTheGameThreadOnlyOnceItHasTheGlView() {
		ServiceLocator locator = ServiceLocator.instance();
		List<Thread> ran = Collections.synchronizedList(new ArrayList<Thread>());
		// With no GL view set, this work is never run. The null it would add is absent from ran,
		// and ran ends up equal to the single GL thread.
		locator.setGLSurfaceView(null);
		locator.runOnWorkerThread(() -> ran.add(null));

		CtrApp app = ShadowZRenderer.start().get();
		assertSame(app, locator.getActivity());
		assertEquals(app.getPackageName(), locator.getGlobalContext().getPackageName());
		assertSame(ShadowZRenderer.view(), locator.getGLSurfaceView());
		assertSame(ShadowZRenderer.view().getParent(), locator.getMainViewLayout());
		locator.runOnWorkerThread(() -> ran.add(Thread.currentThread()));
		List<Thread> glThread = new ArrayList<Thread>();
		ShadowZRenderer.onGlThread(() -> glThread.add(Thread.currentThread()));
		// Comparing with a list that holds only the GL thread also proves the earlier null entry
		// was dropped.
		assertEquals(glThread, ran);
		assertNotEquals(Thread.currentThread(), glThread.get(0));
	}
}
