/*
 * Tests AndroidPlayable with the Engine shadow replacing its notify methods, so each notification
 * to the engine lands in Engine.heard in order. Setup starts CtrApp and opens the playable. It
 * then takes the web view that was appended last to the main layout, and the interface registered
 * under zfInterface. Tests post messages through that interface as the page would, then check the
 * notifications, the view's layout and its parent.
 */
package com.zf3.playcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zaldelix.ctr.CtrApp;
import com.zf.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidPlayableTest.Engine.class)
public class AndroidPlayableTest {
	/** The engine's side of AndroidPlayable: records each notification in order. */
	@Implements(AndroidPlayable.class)
	public static class Engine {
		/**
		 * Static and shared across tests, so setup clears it.
		 */
		static final List<String> heard = new ArrayList<String>();

		@Implementation
		protected void notifyOnDismiss() { heard.add("dismiss"); }
		@Implementation
		protected void notifyOnClickThrough() { heard.add("clickThrough"); }
		@Implementation
		protected void notifyInstancePrepared() { heard.add("prepared"); }
	}

	private final AndroidPlayable playable = new AndroidPlayable();
	private RelativeLayout layout;
	private WebView page;
	private PlayableJavascriptInterface zfInterface;

	@Before
	public void openThePlayable() {
		Robolectric.buildActivity(CtrApp.class).setup();
		Engine.heard.clear();
		layout = ServiceLocator.instance().getMainViewLayout();
		playable.evaluateJavascript("early()"); // no view yet: dropped
		playable.openInWebView("https://example.com/playable");
		// The web view is the layout's last child, the one openInWebView added.
		page = (WebView) layout.getChildAt(layout.getChildCount() - 1);
		// The page talks back through this object, so calling postMessage directly acts as the
		// page's script.
		zfInterface = (PlayableJavascriptInterface) shadowOf(page).getJavascriptInterface("zfInterface");
	}

	private RelativeLayout.LayoutParams params() {
		return (RelativeLayout.LayoutParams) page.getLayoutParams();
	}

	@Test
	public void openInWebViewLoadsTheUrlOffScreenInTheMainLayout() {
		// The layout's own child plus the new web view.
		assertEquals(2, layout.getChildCount());
		assertEquals("https://example.com/playable", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// Margins of -2000 keep the page off-screen while it loads.
		assertEquals(-2000, params().leftMargin);
		assertEquals(-2000, params().topMargin);
		// The script sent before the view existed never reached the page.
		assertNull(shadowOf(page).getLastEvaluatedJavascript());
	}

	@Test
	public void readyToShowThenFullScreenAndScriptsReachThePage() {
		zfInterface.postMessage("readyToShow");
		// readyToShow reaches the engine as notifyInstancePrepared.
		assertEquals(Collections.singletonList("prepared"), Engine.heard);
		playable.showFullScreen();
		// Showing clears the off-screen margins and stretches the view to the parent's right and
		// bottom edges.
		assertEquals(0, params().leftMargin);
		assertEquals(0, params().topMargin);
		int[] rules = params().getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		playable.evaluateJavascript("play()");
		assertEquals("play()", shadowOf(page).getLastEvaluatedJavascript());
		// The page stays in the layout while it is shown.
		assertSame(layout, page.getParent());
	}

	@Test
	public void clickThroughReportsTheClickThenTheDismissalAndRemovesTheView() {
		zfInterface.postMessage("clickThrough");
		// A click-through is reported first, then a dismissal, and the view is detached.
		assertEquals(Arrays.asList("clickThrough", "dismiss"), Engine.heard);
		assertNull(page.getParent());
	}

	@Test
	public void dismissReportsAndRemovesTheView() {
		zfInterface.postMessage("dismiss");
		assertEquals(Collections.singletonList("dismiss"), Engine.heard);
		assertNull(page.getParent());
	}

	@Test
	public void disposeWebviewRemovesTheViewWithoutTellingTheEngine() {
		// Disposing only detaches the view; nothing is reported.
		playable.disposeWebview();
		assertNull(page.getParent());
		assertTrue(Engine.heard.isEmpty());
	}
}
