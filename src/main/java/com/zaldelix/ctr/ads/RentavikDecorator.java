/*
 * Wraps Rentavik fullscreen ads in a layout that adds a close button. init registers one shared
 * decorator under each network name, and deinit removes those names and drops the instance. Each
 * decorate call places the ad in the centre of a new RelativeLayout, with an ImageView pinned to
 * the top-right corner. It also stores either the interstitial activity, held weakly, or an
 * overlay container. A tap on the button hides that overlay or finishes that activity. Because one
 * instance is shared, only the most recently decorated ad is tracked.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rentavik.lib.component.networkcomponent.rentavik.RentavikFullscreenActivity;
import com.rentavik.lib.component.networkcomponent.rentavik.IOverlayContainer;
import com.zaldelix.zbuild.ZR;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps Rentavik fullscreen ad views with a close button in the top-right corner. One shared
 * instance is registered under every name in networks.
 */
public class RentavikDecorator implements RentavikFullscreenActivity.IDecorator, View.OnClickListener{
	
	private static RentavikDecorator sSampleDecorator;

	private static Set<String> networks = new HashSet<String>(); 
	
	static {
		networks.add("admob");
		networks.add("rentavikImage");
		networks.add("rentavikScript");
		networks.add("rentavikText");
		networks.add("rentavikVideo");
		networks.add("greystripe");
		networks.add("inmobi");
		networks.add("jumptap");
		networks.add("millennial");
	}
	
	public static void init(Context context) {
		// Each call creates a new instance and registers it again under the same names, replacing
		// the earlier registrations.
		sSampleDecorator = new RentavikDecorator();
		for ( String aNetwork : networks ) {
			RentavikFullscreenActivity.addDecorator(aNetwork, sSampleDecorator);
		}
	}
	
	public static void deinit( ) {
		for ( String aNetwork : networks ) {
			RentavikFullscreenActivity.removeDecorator(aNetwork);
		}
		sSampleDecorator = null;
	}
	
	private RentavikDecorator() {
		;
	}
	
	/**
	 * Held weakly so that the decorator does not keep a finished interstitial activity in memory.
	 */
	private WeakReference<Activity>	_interstitialActivity;
	private IOverlayContainer		_overlay;
	
	@Override
	public View decorate(View adView, Activity interstitialActivity) {
		_interstitialActivity = new WeakReference<Activity>(interstitialActivity);
		// Clears any overlay from an earlier decorate call, so the close button finishes only this
		// activity.
		_overlay = null;
		return _decorate(adView, interstitialActivity);
	}	
	
	private View _decorate(View adView, Activity interstitialActivity) {
		ImageView doneBtn = new ImageView(interstitialActivity);
		doneBtn.setImageResource(ZR.drawable.close_button);
		doneBtn.setOnClickListener(this);
		RelativeLayout newContentView = new RelativeLayout(interstitialActivity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The value -1 equals RelativeLayout.TRUE, which turns the rule on.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		newContentView.addView(adView, lp);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		newContentView.addView(doneBtn, lp2);
		return newContentView;
	}
	
	@Override
	public synchronized void onClick(View v) {
		if ( _overlay != null ) {
			_overlay.hideOverlayed();
			_overlay = null;
		}
		if ( _interstitialActivity != null ) {
			Activity activity = _interstitialActivity.get();
			if (activity != null) {
				activity.finish();
			}
			_interstitialActivity = null;
		}
	}

	@Override
	public View decorate(View adView, IOverlayContainer showOverlay) {
		_interstitialActivity = null;
		_overlay = showOverlay;
		// Assumes the ad view was created with an Activity context; any other context makes this
		// cast throw ClassCastException.
		return _decorate(adView, (Activity) adView.getContext());
	}
	
}
