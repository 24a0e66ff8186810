/*
 * Shows any View inside a LinearLayout that is pinned by top and left margins in the shared
 * RelativeLayout taken from AdMarvelContext. Position and size are kept in fields: show applies
 * them when it attaches the container, and setPos or setSize push them to the live layout only
 * while the container is attached. Layout changes run on the activity's UI thread through
 * runOnUiThread. AdMarvelContext must be initialized before construction.
 */
package com.ixvotix.admarvel;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class JavaViewElement
{
	private static final String TAG = "JavaViewElement";

	private View				m_view;

	/**
	 * Evaluated at construction. If AdMarvelContext is not initialized, instance() is null and
	 * construction throws NullPointerException.
	 */
	private Activity				m_activity = AdMarvelContext.instance().getActivity();
	private RelativeLayout			m_layout = AdMarvelContext.instance().getLayout();
	private int					m_width;
	private int					m_height;
	private int					m_x;
	private int					m_y;
	private LinearLayout		m_dummyLayout;

	public JavaViewElement() {
		m_dummyLayout = new LinearLayout(m_activity);
	}

	/**
	 * Attaches the container only when it has no parent, so repeated show calls do not add it
	 * twice. For example, setPos(10, 20) and setSize(300, 50) followed by show give a 300x50 box
	 * 10 px from the left and 20 px from the top. Without setSize the box is 0x0.
	 */
	public void show() {
		if (m_dummyLayout != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_dummyLayout.getParent() == null) {
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(m_width, m_height);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layoutParams.setMargins(m_x, m_y, 0, 0);
						layoutParams.alignWithParent = true;
						m_layout.addView(m_dummyLayout, layoutParams);
						m_dummyLayout.setVisibility(View.VISIBLE);
						showView();
					}
				}
			});
		}
	}
	
	
	/**
	 * Detaches the container and drops its children, but m_view is kept, so the next show adds the
	 * same view again through showView.
	 */
	public void hide() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_dummyLayout != null) {
					if (m_layout != null) {
						if (m_dummyLayout.getParent() == m_layout) {
							m_layout.removeView(m_dummyLayout);
						}
					}
					m_dummyLayout.setVisibility(View.INVISIBLE);
					m_dummyLayout.removeAllViews();
				}
			}
		});
	}

	/**
	 * The fields always update, but the live layout changes only if the container is attached at
	 * call time. The runnable reads m_x and m_y when it runs, so the latest values win.
	 */
	public void setPos(int x, int y) {
		m_x = x;
		m_y = y;
		if (m_dummyLayout != null && m_layout != null) {
			if (m_dummyLayout.getParent() == m_layout) {
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_dummyLayout.getLayoutParams();
						if (layoutParams != null) {
							layoutParams.setMargins(m_x, m_y, 0, 0);
							m_dummyLayout.setLayoutParams(layoutParams);
						}
					}
				});
			}
		}
	}

	/**
	 * Same rule as setPos: the stored size always updates, and the attached layout is resized on
	 * the UI thread.
	 */
	public void setSize(int width, int height) {
		m_width = width;
		m_height = height;
		if (m_dummyLayout != null && m_layout != null) {
			if (m_dummyLayout.getParent() == m_layout) {
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_dummyLayout.getLayoutParams();
						if (layoutParams != null) {
							layoutParams.width = m_width;
							layoutParams.height = m_height;
							m_dummyLayout.setLayoutParams(layoutParams);
						}
					}
				});
			}
		}
	}
	
	/**
	 * A non-View argument, including null, is ignored because instanceof is false. A new view is
	 * shown at once only while the container is attached, and otherwise it waits for show.
	 */
	public void setView(Object view) {
		if (view instanceof View) {
			m_view = (View) view;
			if (m_dummyLayout != null && m_layout != null) {
				if (m_dummyLayout.getParent() == m_layout && m_view != null) {
					m_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showView();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Clearing first keeps at most one child in the container, and the view is sized to fill it.
	 */
	private void showView() {
		if (m_view != null) {
			m_dummyLayout.removeAllViews();
			m_view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			m_dummyLayout.addView(m_view);
		}
	}
}
