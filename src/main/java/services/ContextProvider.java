/*
 * A single shared object that answers the activity, application context and views from
 * ServiceLocator, so it only returns them once CtrApp.onCreate has filled ServiceLocator. It holds
 * a registry of services keyed by their class and hands out the default EventBus.
 */
package services;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.zf.ServiceLocator;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * The zf3 services' view of the running game: the activity, context and views that ServiceLocator
 * holds, the services registered by their class, and the event bus.
 */
public class ContextProvider {
	private static final ContextProvider m_instance = new ContextProvider();
	/**
	 * Keyed by each service's exact runtime class; access goes through the synchronized register
	 * and getService.
	 */
	private final Map<Class<?>, Object> m_services = new HashMap<Class<?>, Object>();

	private ContextProvider() {
	}

	public static ContextProvider getInstance() {
		return m_instance;
	}

	/**
	 * Returns the same instance as getInstance.
	 */
	public static ContextProvider getServices() {
		return m_instance;
	}

	public Activity getActivity() {
		return ServiceLocator.instance().getActivity();
	}

	public Context getContext() {
		return ServiceLocator.instance().getGlobalContext();
	}

	/**
	 * Only RelativeLayout.class gives the main layout; every other class, even an unrelated one,
	 * gives the GL surface view.
	 */
	public Object getView(Class<?> viewClass) {
		return viewClass == RelativeLayout.class ? ServiceLocator.instance().getMainViewLayout()
				: ServiceLocator.instance().getGLSurfaceView();
	}

	public synchronized void register(Object service) {
		// A second service of the same class replaces the first.
		m_services.put(service.getClass(), service);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T getService(Class<T> serviceClass) {
		// Looks up the exact class, so asking by a superclass or interface returns null; the cast
		// is not checked.
		return (T) m_services.get(serviceClass);
	}

	public EventBus getEventBus() {
		return EventBus.getDefault();
	}
}
