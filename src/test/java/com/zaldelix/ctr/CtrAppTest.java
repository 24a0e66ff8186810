/*
 * Starts CtrApp from the launcher intent of its own package. It checks that the activity registers
 * itself as the instance and that ServiceLocator holds the content view's first child as the main
 * layout, with the CtrView GL view as that layout's first child. It also checks that
 * ContextProvider holds the activity and a ThreadManager service. describe walks the decor view
 * tree, and the test prints the result for reading without asserting on it.
 */
package com.zaldelix.ctr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zf.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import services.ContextProvider;
import threading.ThreadManager;

/** Starts the app the way the launcher does and prints what its screen holds. */
@RunWith(RobolectricTestRunner.class)
public class CtrAppTest {
	@Test
	public void launcherIntentStartsCtrAppWithTheGlViewInTheMainLayout() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zaldelix.ctr.ads");
		assertNotNull(launch);
		// setup() runs create, start and resume, so the layout and the services exist before the
		// checks below.
		CtrApp app = (CtrApp) Robolectric.buildActivity(CtrApp.class, launch).setup().get();
		assertSame(app, CtrApp.getInstance());
		assertTrue(launch.getComponent().getClassName().equals(CtrApp.class.getName()));

		ViewGroup content = app.findViewById(android.R.id.content);
		RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
		assertSame(layout, ServiceLocator.instance().getMainViewLayout());
		assertTrue(layout.getChildAt(0) instanceof CtrView);
		assertSame(layout.getChildAt(0), ServiceLocator.instance().getGLSurfaceView());
		assertSame(app, ContextProvider.getInstance().getActivity());
		assertNotNull(ContextProvider.getInstance().getService(ThreadManager.class));
		System.out.print(describe(app.getWindow().getDecorView(), ""));
	}

	/**
	 * Builds a depth-first dump with one line per view: class name, width x height and " hidden"
	 * when the view is not VISIBLE. Each child is indented two spaces more than its parent, so a
	 * group with one child gives two lines, the second starting with two more spaces.
	 */
	static String describe(View view, String indent) {
		StringBuilder out = new StringBuilder(indent + view.getClass().getName()
				+ " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " hidden") + "\n");
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.append(describe(group.getChildAt(i), indent + "  "));
			}
		}
		return out.toString();
	}
}
