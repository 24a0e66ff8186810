/*
 * Holds process-wide references to the current activity, application context, GL surface view and
 * main layout in one eagerly created instance reached through instance(). Every field starts null
 * and stays null until its setter runs, so callers must set the GL surface view before
 * runOnWorkerThread can queue anything.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.RelativeLayout;

public class ServiceLocator {
	private static final String TAG = "ServiceLocator";
	private static final ServiceLocator m_instance = new ServiceLocator();
	private Activity m_activity = null;
	private Context m_globalContext = null;
	private GLSurfaceView m_glView = null;
	private RelativeLayout m_mainLayout = null;

	private ServiceLocator() {
	}

	public static ServiceLocator instance() {
		return m_instance;
	}
	
	public Activity getActivity() {
		return m_activity;
	}

	public Context getGlobalContext() {
		return m_globalContext;
	}
	
	public void setActivity(Activity activity) {
		m_activity = activity;
		// An explicitly set global context is kept; if none is set yet, a null activity here
		// throws NullPointerException.
		if (m_globalContext == null) {
			m_globalContext = activity.getApplicationContext();
		}
	}
	
	public void setGlobalContext(Context context) {
		m_globalContext = context;
	}
	
	public void setGLSurfaceView(GLSurfaceView glView) {
		m_glView = glView;
	}
	
	public GLSurfaceView getGLSurfaceView() {
		return m_glView;
	}
	
	public boolean isWorkerThreadReady() {
		return m_glView != null;
	}
	
	// queues the runnable on the GL surface view's thread
	public void runOnWorkerThread(Runnable runnable) {
		// Without a GL view the runnable is dropped, not kept for later, and only an error is
		// logged.
		if (isWorkerThreadReady()) {
			m_glView.queueEvent(runnable);
		} else {
			Log.e(TAG, "Worker thread is not ready.");
		}
	}
	
	public void setMainViewLayout(RelativeLayout layout) {
		m_mainLayout = layout;
	}
	
	public RelativeLayout getMainViewLayout() {
		return m_mainLayout;
	}
}
