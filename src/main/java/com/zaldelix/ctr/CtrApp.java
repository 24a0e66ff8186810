/*
 * The launcher activity builds a CtrView, which makes its own CtrRenderer, and puts it full-size
 * in a RelativeLayout. It registers the activity, context, GL view and layout with ServiceLocator
 * before creating the services, then registers the thread, analytics and push services with
 * ContextProvider. Lifecycle, back and menu keys go to the renderer, mostly as events queued onto
 * the view's GL thread. Start, resume, stop, destroy and activity results are posted on the
 * default EventBus, and permission results go to the callback registered under their request code.
 */
package com.zaldelix.ctr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.zaldelix.ctr.permissions.PermissionsManager;
import com.zaldelix.ctr.pushes.PushManagerFactory;
import com.zaldelix.ctr.pushes.PushManagerInterface;
import com.zaldelix.zframework.ZActivities;
import com.zf.ServiceLocator;
import com.zf3.analytics.AnalyticsTracker;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.googleplayservices.PlayGamesAccessPoint;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import services.ContextProvider;
import threading.ThreadManager;

/**
 * The launcher activity: shows the GL view in the main layout, sets up the services that the
 * engine and the zf3 classes look up, and hands the activity's events on.
 */
public class CtrApp extends Activity implements PermissionsManager {
	/**
	 * Set in onCreate and never cleared, so getInstance returns null before the first onCreate and
	 * keeps the latest activity after it.
	 */
	private static CtrApp instance;
	private CtrView view;
	private CtrRenderer renderer;
	/**
	 * One callback per request code: adding a second callback under the same code replaces the
	 * first.
	 */
	private final SparseArray<ActivityCompat.OnRequestPermissionsResultCallback> permissionsCallbacks =
			new SparseArray<ActivityCompat.OnRequestPermissionsResultCallback>();

	public static CtrApp getInstance() {
		return instance;
	}

	/**
	 * Runs the runnable later on the view's GL thread, not on the caller's thread; view is null
	 * before onCreate.
	 */
	public void queueEvent(Runnable runnable) {
		view.queueEvent(runnable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		view = new CtrView(this);
		// The view's constructor creates the renderer, so the renderer is taken from the view
		// rather than built here.
		renderer = view.getRenderer();
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		// ServiceLocator is filled in before any service is created, because ContextProvider and
		// ThreadManager answer through it.
		ServiceLocator locator = ServiceLocator.instance();
		locator.setGlobalContext(getApplicationContext());
		locator.setActivity(this);
		locator.setGLSurfaceView(view);
		locator.setMainViewLayout(layout);
		ContextProvider.getInstance().register(new ThreadManager());
		ContextProvider.getInstance().register(new AnalyticsTracker());
		PlayGamesAccessPoint.init();
		// The push manager is created from the view, initialised with the activity's private
		// preferences, and registered so zf3 code can find it by its class.
		final PushManagerInterface pushManager = PushManagerFactory.createManager(view);
		pushManager.initialize(getApplicationContext(), this, getPreferences(MODE_PRIVATE), view);
		ContextProvider.getInstance().register(pushManager);
		// Queued so the GL-ready callback runs on the GL thread after the calls queued before it.
		view.queueEvent(new Runnable() {
			public void run() {
				pushManager.glInitialisedCallback();
			}
		});

		ZActivities.makeFullScreen(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().post(new GameActivityOnStartCalled());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The view resumes its GL thread first, and the renderer's own resume is then queued to
		// run on that thread.
		view.onResume();
		view.queueEvent(new Runnable() {
			public void run() {
				renderer.onResume();
			}
		});
		EventBus.getDefault().post(new GameActivityOnResumeCalled());
	}

	@Override
	protected void onPause() {
		// onPrePause runs at once on the UI thread; renderer.onPause is queued before view.onPause
		// pauses the GL thread.
		renderer.onPrePause();
		view.queueEvent(new Runnable() {
			public void run() {
				renderer.onPause();
			}
		});
		view.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Posted before super.onStop, so subscribers hear it while the activity is still started.
		EventBus.getDefault().post(new GameActivityOnStopCalled());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The view's GL thread exits without running what is still queued once the window goes, so
		// the engine's destroy is waited for, at most a second in case that thread is already gone.
		final CountDownLatch destroyed = new CountDownLatch(1);
		view.queueEvent(new Runnable() {
			public void run() {
				renderer.onDestroy();
				destroyed.countDown();
			}
		});
		try {
			destroyed.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Posted only after the engine's destroy has run or the one-second wait has ended.
		EventBus.getDefault().post(new GameActivityOnDestroyCalled());
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The renderer returns true when it handled Back; only otherwise does the default
		// behaviour, finishing the activity, run.
		if (!renderer.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu is consumed only when the renderer handles it; every other key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && renderer.onMenuPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EventBus.getDefault().post(new ActivityResultReceived(requestCode, resultCode, data));
	}

	public void addPermissionsResultCallback(final int requestCode,
											 final ActivityCompat.OnRequestPermissionsResultCallback callback) {
		permissionsCallbacks.put(requestCode, callback);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A result whose request code has no registered callback is dropped without a sign.
		ActivityCompat.OnRequestPermissionsResultCallback callback = permissionsCallbacks.get(requestCode);
		if (callback != null) {
			callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
