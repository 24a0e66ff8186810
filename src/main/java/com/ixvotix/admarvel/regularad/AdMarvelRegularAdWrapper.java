/*
 * Shows an AdMarvel banner in the context's layout and relays its ad events to native code. create
 * builds the wrapper only once the shared AdMarvelContext is initialized. request picks a phone or
 * tablet site id and issues the ad request on the UI thread, and a 10-second timer then fails the
 * request if no answer arrives. The volatile m_requestIsActive flag is shared by SDK callbacks,
 * the timer thread and the UI thread, and it decides whether a received or failed ad is reported;
 * each report is queued to the context view with queueEvent. showBanner, hideBanner and
 * destroyBanner add, remove and tear down the view on the UI thread, while an application-wide
 * lifecycle listener pauses and resumes it.
 */
package com.ixvotix.admarvel.regularad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.ixvotix.admarvel.AdMarvelContext;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdMarvelRegularAdWrapper
    implements AdMarvelView.AdMarvelViewListener
{
    /**
     * Registered on the Application, so it hears every activity of the app: any activity pause
     * pauses the ad view, but a resume reaches the view only while the banner is shown.
     */
    private class RegularAdActivityListener
        implements Application.ActivityLifecycleCallbacks
    {

        public void onActivityCreated(Activity activity, Bundle bundle)
        {
        }

        public void onActivityDestroyed(Activity activity)
        {
        }

        public void onActivityPaused(Activity activity)
        {
            m_adMarvelView.pause(activity);
            m_isPaused = true;
        }

        public void onActivityResumed(Activity activity)
        {
            if (m_adIsShown)
            {
                m_adMarvelView.resume(activity);
                return;
            } else
            {
                return;
            }
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
        {
        }

        public void onActivityStarted(Activity activity)
        {
        }

        public void onActivityStopped(Activity activity)
        {
        }

        private RegularAdActivityListener()
        {
        }

    }


    private static final long REQUEST_TIMER_TIMEOUT = 10000L;
    /**
     * Set true before the view is posted for adding and false as soon as hide or destroy is
     * called, so it can change before the actual view change runs on the UI thread.
     */
    private volatile boolean m_adIsShown;
    private Activity m_activity;
    private RegularAdActivityListener m_activityListener;
    private AdMarvelView m_adMarvelView;
    /**
     * True from the moment a request is issued until it succeeds, fails, times out or is rejected;
     * it is read from SDK callbacks, the timer thread and the UI thread, hence volatile.
     */
    protected volatile boolean m_requestIsActive;
    protected Timer m_requestTimer;
    private final AdMarvelContext m_amContext;
    private RelativeLayout m_layout;
    /**
     * Set by any activity pause and cleared only by showBanner, which then resumes the view before
     * adding it.
     */
    private volatile boolean m_isPaused;

    private AdMarvelRegularAdWrapper(AdMarvelContext context)
    {
        m_adIsShown = false;
        m_isPaused = false;
        m_activityListener = null;
        m_requestIsActive = false;
        m_requestTimer = null;
        m_amContext = context;
        m_activity = m_amContext.getActivity();
        m_layout = m_amContext.getLayout();
        m_activityListener = new RegularAdActivityListener();
        // Stays registered until destroyBanner unregisters it.
        m_activity.getApplication().registerActivityLifecycleCallbacks(m_activityListener);
        m_adMarvelView = new AdMarvelView(m_activity);
        m_adMarvelView.setListener(this);
    }

    private RelativeLayout.LayoutParams getLayoutParams()
    {
        // Wrap-content width and height (-2), aligned to the parent's bottom (rule 12) and
        // centered horizontally (rule 14).
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(12);
        params.addRule(14);
        params.alignWithParent = true;
        return params;
    }

    /**
     * Returns null when the context is missing or not yet initialized, so callers must check the
     * result.
     */
    public static AdMarvelRegularAdWrapper create()
    {
        AdMarvelContext context = AdMarvelContext.instance();
        if (context != null && AdMarvelContext.isInitialized())
        {
            return new AdMarvelRegularAdWrapper(context);
        } else
        {
            return null;
        }
    }

    private void abortRequestTimer()
    {
        if (m_requestTimer != null)
        {
            m_requestTimer.cancel();
        }
    }

    /**
     * Finishes the request first, so the flag is clear and the timer stopped before native code
     * hears of the failure.
     */
    private void onRequestFailed(final int _errorCode, final String _errorReason)
    {
        onRequestFinished();
        m_amContext.getView().queueEvent(new Runnable() {

            public void run()
            {
                nativeOnFailedToReceiveRegularAd(_errorCode, _errorReason);
            }

        });
    }

    private void onRequestFinished()
    {
        m_requestIsActive = false;
        abortRequestTimer();
    }

    private void onRequestStarted()
    {
        m_requestIsActive = true;
        rescheduleRequestTimer();
    }

    /**
     * Cancels any earlier timer, so this wrapper has at most one pending timeout; a cancelled
     * java.util.Timer cannot schedule again, hence a new Timer each time.
     */
    private void rescheduleRequestTimer()
    {
        abortRequestTimer();
        m_requestTimer = new Timer();
        m_requestTimer.schedule(new TimerTask() {

            // Runs on the timer's own thread 10000 ms after the request started; if nothing has
            // finished the request by then, it is failed with code -1, otherwise only the timer is
            // cancelled.
            public void run()
            {
                if (m_requestIsActive)
                {
                    onRequestFailed(-1, "Request takes too long, abort it.");
                    return;
                } else
                {
                    onRequestFinished();
                    return;
                }
            }

        }, 10000L);
    }

    /**
     * Resets m_adIsShown at once, although removal, destruction and unregistering happen later on
     * the UI thread; when the context is not initialized, only the flag changes.
     */
    public void destroyBanner()
    {
        if (AdMarvelContext.isInitialized() && m_activity != null)
        {
            m_activity.runOnUiThread(new Runnable() {

                public void run()
                {
                    m_layout.removeView(m_adMarvelView);
                    m_adMarvelView.internalDestroy();
                    m_activity.getApplication().unregisterActivityLifecycleCallbacks(m_activityListener);
                }

            });
        }
        m_adIsShown = false;
    }

    /**
     * Only removes the view from the layout; the view stays alive and showBanner can add it again.
     */
    public void hideBanner()
    {
        if (AdMarvelContext.isInitialized() && m_activity != null)
        {
            m_activity.runOnUiThread(new Runnable() {

                public void run()
                {
                    m_layout.removeView(m_adMarvelView);
                }

            });
        }
        m_adIsShown = false;
    }

    public void onClickAd(AdMarvelView view, final String clickUrl)
    {
        m_amContext.getView().queueEvent(new Runnable() {

            public void run()
            {
                nativeOnClickRegularAd(clickUrl);
            }

        });
    }

    public void onClose(AdMarvelView view)
    {
    }

    public void onExpand(AdMarvelView view)
    {
    }

    /**
     * Only a request that is still active is reported as failed; a late failure after a timeout or
     * rejection just clears state quietly.
     */
    public void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason)
    {
        if (m_requestIsActive)
        {
            onRequestFailed(errorCode, reason.toString());
            return;
        } else
        {
            onRequestFinished();
            return;
        }
    }

    public void onReceiveAd(AdMarvelView view)
    {
        if (m_adMarvelView != null)
        {
            m_adMarvelView.setLayoutParams(getLayoutParams());
        }
        // An ad that arrives after the request was abandoned or timed out is not reported to
        // native code. One that arrives in time finishes the request before it is reported.
        if (m_requestIsActive)
        {
            onRequestFinished();
            m_amContext.getView().queueEvent(new Runnable() {

                public void run()
                {
                    nativeOnReceiveRegularAd();
                }

            });
            return;
        } else
        {
            onRequestFinished();
            return;
        }
    }

    /**
     * Relayed every time, whatever the state of m_requestIsActive.
     */
    public void onRequestAd(AdMarvelView view)
    {
        m_amContext.getView().queueEvent(new Runnable() {

            public void run()
            {
                nativeOnRequestRegularAd();
            }

        });
    }

    /**
     * For example, on a tablet with adType 0 the request uses tabletSiteId and puts ADTYPE=DIRECT
     * into the target parameters; any other adType gives NETWORK.
     */
    public void request(final int adType, final String partnerId, final String phoneSiteId, final String tabletSiteId)
    {
        String adId = phoneSiteId;
        if (m_amContext.isTablet())
        {
            adId = tabletSiteId;
        }
        // Rejecting a second request also runs onRequestFinished, which clears the flag and timer
        // of the request already in flight, so that request's answer is later treated as
        // abandoned.
        if (m_requestIsActive)
        {
            onRequestFailed(-1, (new StringBuilder()).append("Tried to request new banner [id=").append(adId).append("], but it already being requested.").toString());
            return;
        } else
        {
            // When the context is not initialized or there is no activity, nothing is requested
            // and no callback fires.
            if (AdMarvelContext.isInitialized() && m_activity != null)
            {
                final String siteId = adId;
                m_activity.runOnUiThread(new Runnable() {

                    public void run()
                    {
                        Map<String,Object> map = m_amContext.getTargetParameters();
                        String typeString = "NETWORK";
                        if (adType == 0)
                        {
                            typeString = "DIRECT";
                        }
                        map.put("ADTYPE", typeString);
                        m_adMarvelView.requestNewAd(map, partnerId, siteId);
                        // The flag and timer start on the UI thread after requestNewAd returns,
                        // not at the moment request is called.
                        onRequestStarted();
                    }

                });
                return;
            }
        }
    }

    /**
     * Implemented in native code; each is called from a Runnable queued on the context view rather
     * than directly from the SDK callbacks.
     */
    native void nativeOnClickRegularAd(String clickUrl);

    native void nativeOnFailedToReceiveRegularAd(int errorCode, String errorReason);

    native void nativeOnReceiveRegularAd();

    native void nativeOnRequestRegularAd();

    public void showBanner()
    {
        // The m_adIsShown check keeps repeated calls from adding the same view to the layout
        // twice.
        if (AdMarvelContext.isInitialized() && m_activity != null && !m_adIsShown)
        {
            m_adIsShown = true;
            m_activity.runOnUiThread(new Runnable() {

                public void run()
                {
                    // Resumes a view that was paused while hidden, since onActivityResumed skips
                    // the resume when no banner is shown.
                    if (m_isPaused)
                    {
                        m_isPaused = false;
                        m_adMarvelView.resume(m_activity);
                    }
                    m_layout.addView(m_adMarvelView);
                    m_adMarvelView.focus();
                }

            });
        }
    }
}
