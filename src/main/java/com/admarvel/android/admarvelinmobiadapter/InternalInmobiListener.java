/*
 * Bridges InMobi banner callbacks to an AdMarvel adapter listener. The constructor keeps the
 * listener, the ad and the context only through weak references, so each forwarding callback first
 * checks that its target is still reachable and otherwise just logs. Load success, load failure
 * and dismissal become onReceiveAd, onFailedToReceiveAd and onClose. An interaction reports a
 * click and fires the ad's "open" custom event pixel. Display, reward and leave-application events
 * are only logged.
 */
package com.admarvel.android.admarvelinmobiadapter;

import android.content.Context;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.lang.ref.WeakReference;
import java.util.Map;

public class InternalInmobiListener implements InMobiBanner.BannerAdListener {

	/**
	 * Weak, so this callback object does not keep the adapter listener alive; once the listener is
	 * cleared, the callbacks only log.
	 */
	private final WeakReference listenerReference;
	private final WeakReference adMarvelAdReference;
	private WeakReference contextWeakRef;

	public InternalInmobiListener(AdMarvelAdapterListener mListener,
			AdMarvelAd lbAd, Context mContext) {
		listenerReference = new WeakReference(mListener);
		adMarvelAdReference = new WeakReference(lbAd);
		this.contextWeakRef = new WeakReference(mContext);
	}

	@Override
	public void onAdDismissed(InMobiBanner inMobi) {
		if (listenerReference != null && listenerReference.get() != null) {
			((AdMarvelAdapterListener) listenerReference.get()).onClose();
			Logging.log("InMobi SDK : onAdDismissed");
		} else {
			Logging.log("InMobi SDK : onAdDismissed .. No listener Found");
		}

	}

	@Override
	public void onAdDisplayed(InMobiBanner banner) {
		Logging.log("InMobi SDK : onAdDisplayed");

	}

	@Override
	public void onAdInteraction(InMobiBanner banner, Map params) {
		if (listenerReference != null && listenerReference.get() != null) {
			// The click is reported with an empty string argument.
			Logging.log("InMobi SDK : onAdInteraction");
			((AdMarvelAdapterListener) listenerReference.get()).onClickAd("");
		} else {
			Logging.log("InMobi SDK : onAdInteraction...no listener found");
		}
		// This check is independent of the listener check above, so the open pixel still fires
		// after the listener is gone, as long as both the ad and the context are still reachable.
		if (adMarvelAdReference != null && adMarvelAdReference.get() != null && contextWeakRef != null && contextWeakRef.get() != null) {
			((AdMarvelAd) adMarvelAdReference.get()).firePixelOfCustomAdEvents(
					"open", (Context) contextWeakRef.get(), null);
		}
	}

	@Override
	public void onAdLoadFailed(InMobiBanner inMobi, InMobiAdRequestStatus ex) {
		// The InMobi status is only logged, as its message or null; the listener always receives
		// code 205 with the reason AdMarvelUtils returns for it.
		if (listenerReference != null && listenerReference.get() != null) {
			Logging.log("InMobi SDK : onAdLoadFailed "
					+ (ex != null ? ex.getMessage() : null));
			((AdMarvelAdapterListener) listenerReference.get())
					.onFailedToReceiveAd(205,
							AdMarvelUtils
									.getErrorReason(205));
		} else {
			Logging.log("InMobi SDK : onAdLoadFailed .. No listener Found");
		}

	}

	@Override
	public void onAdLoadSucceeded(InMobiBanner banner) {
		if (listenerReference != null && listenerReference.get() != null) {
			((AdMarvelAdapterListener) listenerReference.get()).onReceiveAd();
			Logging.log("InMobi SDK : onAdLoadSucceeded");
		} else {
			Logging.log("InMobi SDK : onAdLoadSucceeded .. No listener Found");
		}

	}

	@Override
	public void onAdRewardActionCompleted(InMobiBanner banner, Map rewards) {
		Logging.log("InMobi SDK : onAdRewardActionCompleted");

	}

	@Override
	public void onUserLeftApplication(InMobiBanner inMobi) {
		Logging.log("InMobi SDK : onUserLeftApplication");

	}

}
