/*
 * Hosts playable web content in a WebView added to the activity's RelativeLayout and bridges its
 * events to native code. openInWebView must run first: it creates the view, parks it off screen
 * with negative margins, and stores the view and its layout params, which showFullScreen later
 * stretches to fill the parent. The page reports back through a JavaScript interface named
 * zfInterface. dismiss and clickThrough messages call the native callbacks and remove the view,
 * and readyToShow reports that the content is prepared. All view work is posted to the UI thread.
 */
package com.zf3.playcanvas;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import services.ContextProvider;

public class AndroidPlayable
{
    /**
     * Set only at the end of the openInWebView runnable, so it stays null until that has run on
     * the UI thread; evaluateJavascript guards against this.
     */
    private WebView webView;
    /**
     * The same object the layout holds for the view, so showFullScreen can change it in place. It
     * is null before openInWebView has run.
     */
    private RelativeLayout.LayoutParams layoutParams;

    public void disposeWebview()
    {
        ContextProvider.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout layout = (RelativeLayout)ContextProvider.getInstance().getView(RelativeLayout.class);
                layout.removeView(webView);
            }
        });
    }

    public void evaluateJavascript(final String script)
    {
        ContextProvider.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (webView != null)
                {
                    // The null callback discards whatever the script evaluates to.
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    public static boolean isSupportedOnThisDevice()
    {
        // Always true; no device capability is checked.
        return true;
    }

    public void onJavascriptMessage(String message)
    {
        // The native notifications run on the calling thread, before the view removal is posted to
        // the UI thread.
        if ("dismiss".equals(message))
        {
            notifyOnDismiss();
            ContextProvider.getInstance().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    RelativeLayout layout = (RelativeLayout)ContextProvider.getInstance().getView(RelativeLayout.class);
                    layout.removeView(webView);
                }
            });
        }
        if ("clickThrough".equals(message))
        {
            // One clickThrough message reports the click-through first and then the dismiss, so
            // native code sees both, in that order.
            notifyOnClickThrough();
            notifyOnDismiss();
            ContextProvider.getInstance().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    RelativeLayout layout = (RelativeLayout)ContextProvider.getInstance().getView(RelativeLayout.class);
                    layout.removeView(webView);
                }
            });
        }
        if ("readyToShow".equals(message))
        {
            notifyInstancePrepared();
        }
    }

    public void openInWebView(final String url)
    {
        ContextProvider.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = ContextProvider.getInstance().getActivity();
                // This local shadows the field until it is stored there at the end.
                WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                webView.loadUrl(url);
                // The 300 by 300 pixel size only matters while parked. Once showFullScreen adds
                // right and bottom alignment to the top and left rules, the view stretches to the
                // parent's size.
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(300, 300);

                RelativeLayout layout = (RelativeLayout)ContextProvider.getInstance().getView(RelativeLayout.class);
                layout.addView(webView, p);

                // keep the view off screen until showFullScreen is called
                p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The rules and margins are set after addView. This works because p is the very
                // object the layout now holds, and it takes effect on the next layout pass.
                p.setMargins(-2000, -2000, 0, 0);
                layoutParams = p;
                // Gives the page a bridge object under the name zfInterface, wrapping this
                // instance so page messages can reach it.
                webView.addJavascriptInterface(new PlayableJavascriptInterface(AndroidPlayable.this), "zfInterface");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Loading the URL in the same view and returning true keeps link
                        // navigation inside this WebView instead of handing it to another app.
                        view.loadUrl(url);
                        return true;
                    }
                });
                AndroidPlayable.this.webView = webView;
            }
        });
    }

    private native void notifyOnDismiss();

    private native void notifyOnClickThrough();
    private native void notifyInstancePrepared();

    public void showFullScreen()
    {
        ContextProvider.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing the margins and adding right and bottom alignment alongside the
                // existing top and left rules makes the view cover the whole parent. requestLayout
                // then applies the changed params.
                layoutParams.setMargins(0, 0, 0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout)ContextProvider.getInstance().getView(RelativeLayout.class)).requestLayout();
            }
        });
    }
}
