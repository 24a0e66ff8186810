/*
 * Tests AndroidNetworkManager with CtrApp started. networkType is checked against Robolectric's
 * connectivity state, openUrl against the package manager's resolvers, and openInWebView through
 * the WebViewActivity it starts.
 */
package com.zf3.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zaldelix.ctr.CtrApp;
import com.zf.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidNetworkManagerTest {
	private CtrApp app;
	private final AndroidNetworkManager network = new AndroidNetworkManager();

	@Before
	public void start() {
		app = Robolectric.buildActivity(CtrApp.class).setup().get();
	}

	private static NetworkInfo connected(int type) {
		// A connected, available network of the given type, with subtype 0.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	@Test
	public void networkTypeMapsTheActiveConnection() {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) ServiceLocator.instance()
				.getGlobalContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
		// The expected codes are Wi-Fi 1, Ethernet 2, mobile 3 and Bluetooth 4.
		assertEquals(1, network.networkType());
		connectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_ETHERNET));
		assertEquals(2, network.networkType());
		connectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
		assertEquals(3, network.networkType());
		connectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_BLUETOOTH));
		assertEquals(4, network.networkType());

		connectivity.setActiveNetworkInfo(null);
		// With no active network the result is -1.
		assertEquals(-1, network.networkType());
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_VPN, connected(ConnectivityManager.TYPE_VPN));
		// With a VPN network registered but none active, the result is 4 again, the same code as
		// Bluetooth.
		assertEquals(4, network.networkType());
	}

	@Test
	public void openUrlStartsAViewerOnlyWhenOneResolves() {
		// No activity resolves the view intent yet, so openUrl returns false and starts nothing.
		assertFalse(network.openUrl("https://example.com/news"));
		assertNull(shadowOf(app).getNextStartedActivity());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		// Registers a browser for exactly this view intent, so the same URL now opens, and the
		// started intent matches its action and data.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
		assertTrue(network.openUrl("https://example.com/news"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(view.getData(), started.getData());
	}

	@Test
	public void openInWebViewShowsTheUrlAndRunsTheScriptOnceThePageHasLoaded() {
		assertTrue(network.openInWebView("https://example.com/offer", "start()"));
		Intent started = shadowOf(app).getNextStartedActivity();
		// The viewer is built from the started intent, so it receives the URL and script as
		// openInWebView packed them.
		WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		// The web view is the first child of the content view.
		WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/offer", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// No script runs before the page reports that it has finished loading.
		assertNull(shadowOf(page).getLastEvaluatedJavascript());

		// Simulates the page finishing; only after this is the script evaluated.
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://example.com/offer");
		assertEquals("start()", shadowOf(page).getLastEvaluatedJavascript());
	}
}
