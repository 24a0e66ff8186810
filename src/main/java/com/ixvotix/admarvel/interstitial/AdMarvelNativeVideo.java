/*
 * Wraps one received native video ad, shows it in a full-screen layout over the context's layout,
 * and reports its lifecycle to native code. The constructor registers a listener and a
 * MATCH_PARENT RelativeLayout as the ad's container. show checks connectivity and validity, then
 * on the UI thread attaches the video view and starts a 3-second display timer. The START event
 * cancels the timer and reports will-show, COMPLETE records that the video finished, and CLOSE
 * removes the layout and reports shown with that flag. If the timer expires, the layout is removed
 * and an error is reported; after either close or error the video is invalid, so later show calls
 * return false.
 */
package com.ixvotix.admarvel.interstitial;

import android.graphics.Color;
import android.util.Log;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.ixvotix.admarvel.AdMarvelContext;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdMarvelNativeVideo {
    protected static final String   TAG            = "AdMarvelNativeVideo";
    /**
     * 3000 ms is how long the video has, after its view is attached, to send START before the show
     * counts as an error.
     */
    protected static final long     DISPLAY_TIMER_TIMEOUT = 3000;

    protected final AdMarvelContext m_amContext;
    protected final String          m_siteID;

    protected AdMarvelNativeAd m_adMarvelNativeVideo;
    protected AdMarvelNativeVideoListener m_adMarvelNativeVideoListener;
    protected RelativeLayout m_videoLayout;
    /**
     * Cleared inside the queued runnables for close and error, so a shown or failed video is never
     * shown again.
     */
    protected boolean m_isValid      = true;
    /**
     * Set by the COMPLETE event and passed to native code when CLOSE arrives; it is never reset.
     */
    protected boolean m_wasCompleted = false;
    protected Timer   m_displayTimer = null;

    /**
     * The listener is set and the container registered before the instance is used, so SDK video
     * events reach this object from the start.
     */
    public AdMarvelNativeVideo(AdMarvelContext amContext, AdMarvelNativeAd adMarvelNativeVideo, String siteID) {
        m_adMarvelNativeVideo = adMarvelNativeVideo;
        m_adMarvelNativeVideoListener = new AdMarvelNativeVideoListener();
        m_adMarvelNativeVideo.setListener(m_adMarvelNativeVideoListener);

        m_amContext = amContext;
        m_siteID    = siteID;

        // Create main video layout
        RelativeLayout.LayoutParams relLayParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        m_videoLayout = new RelativeLayout(m_amContext.getActivity());
        m_videoLayout.setLayoutParams(relLayParams);

        // Hands the full-screen layout to the SDK as the ad's container view.
        m_adMarvelNativeVideo.registerContainerView(m_videoLayout);
    }

    /**
     * False after close or error, and also whenever the SDK no longer has a video view to attach.
     */
    public boolean isValid() {
        return m_isValid && m_adMarvelNativeVideo.getAdMarvelNativeVideoView() != null;
    }

    /**
     * Returns true as soon as the UI work is posted, before it runs, and returns false only when
     * offline or invalid.
     */
    protected boolean show() {
        if(!m_amContext.hasInternetConnection()) {
            Log.w(TAG, "Tried to show native video [id=" + m_siteID + "], but there is no internet connection.");
            return false;
        }

        if (!isValid()) {
            Log.w(TAG, "Tried to show native video [id=" + m_siteID + "], but it is no longer valid.");
            return false;
        }

        Log.i(TAG, "Showing native video [id=" + m_siteID + "]...");
        m_amContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops any earlier child and attachment so repeated calls hold a single video
                // view and a single layout.
                m_videoLayout.removeAllViews();
                m_videoLayout.addView(m_adMarvelNativeVideo.getAdMarvelNativeVideoView());
                m_videoLayout.setBackgroundColor(Color.argb(76, 255, 0, 255));
                m_amContext.getLayout().removeView(m_videoLayout);
                m_amContext.getLayout().addView(m_videoLayout);
                // Armed after the view is attached, so each show restarts the full 3-second window
                // for START.
                rescheduleDisplayTimer();
            }
        });
        return true;
    }

    /**
     * Cancels and forgets the display timer; with no timer it does nothing.
     */
    private void abortDisplayTimer() {
        if(m_displayTimer != null) {
            m_displayTimer.cancel();
            m_displayTimer = null;
        }
    }

    /**
     * Cancels any earlier timer before making a new one, because a cancelled Timer cannot schedule
     * again.
     */
    private void rescheduleDisplayTimer() {
        abortDisplayTimer();

        m_displayTimer = new Timer();
        m_displayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.w(TAG, "Time limit exceeded to display interstitial");
                // Runs on the Timer thread: it clears the timer field there and then takes the
                // error path.
                abortDisplayTimer();
                onNativeVideoShowError();
            }
        }, DISPLAY_TIMER_TIMEOUT);

    }

    /**
     * The timer is cancelled before notifying, so a START within 3 seconds prevents a later error
     * report.
     */
    protected void onNativeVideoWillShow() {
        abortDisplayTimer();
        m_amContext.getView().queueEvent(new Runnable() {
            public void run() {
                notifyNativeVideoWillBeShown();
            }
        });
    }

    protected void onNativeVideoPressed() {
        m_amContext.getView().queueEvent(new Runnable() {
            public void run() {
                notifyNativeVideoWasPressed();
            }
        });
    }

    /**
     * Removes the layout that show() added, on the UI thread.
     */
    private void removeVideoLayout() {
        m_amContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_amContext.getLayout().removeView(m_videoLayout);
            }
        });
    }

    /**
     * The layout is removed on the UI thread, while invalidation and notification run on the
     * view's queue.
     */
    protected void onNativeVideoShowError() {
        removeVideoLayout();
        m_amContext.getView().queueEvent(new Runnable() {
            public void run() {
                m_isValid = false;
                notifyNativeVideoError();
            }
        });
    }

    /**
     * Reports the completion flag as it stands when the queued runnable runs, so a COMPLETE seen
     * before CLOSE gives true.
     */
    protected void onNativeVideoWasShown() {
        removeVideoLayout();
        m_amContext.getView().queueEvent(new Runnable() {
            public void run() {
                m_isValid = false;
                notifyNativeVideoWasShown(m_wasCompleted);
            }
        });
    }

    // Native code callbacks ---------------------------------------------------
    protected native void notifyNativeVideoWillBeShown();
    protected native void notifyNativeVideoWasShown(boolean isCompleted);
    protected native void notifyNativeVideoWasPressed();
    protected native void notifyNativeVideoError();

    // AM ----------------------------------------------------------------------
    private class AdMarvelNativeVideoListener implements AdMarvelNativeAd.AdMarvelNativeAdListener, AdMarvelNativeAd.AdMarvelNativeVideoAdListener
    {
        @Override public void onNativeVideoViewAudioStart() {
            Log.i(TAG, "Audio for native video started [id=" + m_siteID + "].");
        }

        @Override public void onNativeVideoViewAudioStop() {
            Log.i(TAG, "Audio for native video stopped [id=" + m_siteID + "].");
        }

        @Override
        public void onNativeVideoEvent(AdMarvelUtils.AdMarvelVideoEvents videoEvent, Map<String, String> eventParams) {
            Log.i(TAG, "Got some event [" + videoEvent + "] for native video [id=" + m_siteID + "].");

            // Events other than START, COMPLETE and CLOSE are only logged.
            switch (videoEvent) {
                case START:
                    // Video will show itself
                    onNativeVideoWillShow();
                    break;

                case COMPLETE:
                    m_wasCompleted = true;
                    break;

                // Closing ends the video's life: the layout is removed and the instance becomes
                // invalid.
                case CLOSE:
                    onNativeVideoWasShown();
                    break;
            }
        }

        @Override
        public void onClickNativeAd(AdMarvelNativeAd adMarvelNativeAd, String url) {
            Log.i(TAG, "Native video was clicked [id=" + m_siteID + "].");
            Log.i(TAG, "----> Click url: '" + url + "'.");

            // Each click is forwarded to native code; clicks do not change validity or the timer.
            onNativeVideoPressed();
        }

        /**
         * Request and receive callbacks are empty here because this object is only built from an
         * ad that has already been received.
         */
        @Override
        public void onRequestNativeAd(AdMarvelNativeAd adMarvelNativeAd) {}

        @Override
        public void onReceiveNativeAd(AdMarvelNativeAd adMarvelNativeAd) {}

        @Override
        public void onFailedToReceiveNativeAd(int errorCode, AdMarvelUtils.AdMArvelErrorReason errorReason,
                                              AdMarvelNativeAd adMarvelNativeAd) {}
    }
}
