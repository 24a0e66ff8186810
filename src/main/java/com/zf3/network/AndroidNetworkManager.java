/*
 * Reports the active connection as an integer code and opens URLs, either in the app's own
 * WebViewActivity or in whatever activity handles a view intent. networkType maps the platform
 * connection type to 1 for Wi-Fi, 2 for Ethernet, 3 for carrier, 4 for other or a connected VPN,
 * and -1 for none. Both open methods first ask the package manager whether any activity resolves
 * the intent, and return false without starting anything when none does.
 */
package com.zf3.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.List;

import services.ContextProvider;

public class AndroidNetworkManager
{
    public int networkType()
    {
        // Unlike the file system helpers, this assumes ContextProvider holds a Context.
        // getSystemService may still return null, which leads to -1.
        ConnectivityManager connectivityManager = (ConnectivityManager)ContextProvider
                .getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null)
            {
                // Every mobile subtype and WiMAX count as carrier. A type not listed here, such as
                // Bluetooth, falls to the default and becomes 4.
                switch (info.getType())
                {
                case ConnectivityManager.TYPE_WIFI:
                    return 1; // NetworkType Wifi
                case ConnectivityManager.TYPE_ETHERNET:
                    return 2; // NetworkType Ethernet
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_WIMAX:
                    return 3; // NetworkType Carrier
                default:
                    return 4; // NetworkType Other
                }
            }

            // This is reached only when there is no active network. A connected VPN still yields
            // 4; otherwise the result is -1.
            NetworkInfo vpnInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (vpnInfo != null)
            {
                if (vpnInfo.isConnected())
                {
                    return 4; // Vpn
                }
            }

            return -1; // NetworkType Null (no network)
        }
        else
        {
            return -1; // NetworkType Null (no network)
        }
    }

    private boolean isActivityAvailable(Intent intent)
    {
        PackageManager manager = ContextProvider.getInstance().getActivity().getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits the match to activities accepting the default category, which
        // startActivity requires for implicit intents.
        return list.size() > 0;
    }

    public boolean openInWebView(String url, String javascript)
    {
        // The intent names WebViewActivity explicitly, so the availability check only confirms
        // that this activity is registered. The url and script travel with it as extras.
        Intent intent = new Intent(ContextProvider.getInstance().getContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("embedJs", javascript);
        if (!isActivityAvailable(intent))
        {
            return false;
        }

        ContextProvider.getInstance().getActivity().startActivity(intent);
        return true;
    }

    public boolean openUrl(String url)
    {
        // Uri.parse does not validate the string. A URL that no installed activity handles returns
        // false here rather than making startActivity throw.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        if (!isActivityAvailable(intent))
        {
            return false;
        }

        ContextProvider.getInstance().getActivity().startActivity(intent);
        return true;
    }
}
